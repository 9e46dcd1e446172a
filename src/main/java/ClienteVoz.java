/*
 * Plays live audio that a teacher machine sends over UDP and reports this student's presence back
 * to it. conectar binds the audio port and starts two daemon threads. loopRecepcao receives 16-bit
 * mono PCM packets, scales them by the volume slider, writes them to a sound line and queues meter
 * and indicator updates. The heartbeat thread sends the student's name to the presence port every
 * five seconds. Both loops run while ouvindo is true; desconectar clears it and closes the sockets
 * to end them, and widget changes from those threads are queued on the Swing event thread with
 * invokeLater.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class ClienteVoz extends JFrame {

    /**
     * Audio arrives on this port, bound by every connection, so a second client on the same
     * machine fails in conectar with a bind error; presence messages go out to the teacher on
     * PORTA_PRESENCA.
     */
    static final int PORTA_AUDIO    = 9870;
    static final int PORTA_PRESENCA = 9871;
    /**
     * Receive buffer size in bytes, which holds 1024 samples of FORMATO, about 46 ms of audio; a
     * datagram longer than this is cut to fit the buffer.
     */
    static final int BUFFER_SIZE    = 2048;
    /**
     * 22050 Hz, 16-bit signed, one channel, 2-byte frames, little-endian; calcularNivel and
     * aplicarVolume decode samples with the low byte first to match.
     */
    static final AudioFormat FORMATO = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050f, 16, 1, 2, 22050f, false);

    /**
     * True from a successful conectar until desconectar; both worker loops test it on every pass,
     * and their error handlers use it to tell a real failure from a deliberate close.
     */
    private final AtomicBoolean ouvindo   = new AtomicBoolean(false);
    /**
     * Whether the teacher indicator is lit, so definirProfFalando is called only on a change of
     * state and does not restart the pulse timer for every packet.
     */
    private final AtomicBoolean recebendo = new AtomicBoolean(false);

    private Thread threadRecepcao, threadHeartbeat;
    private DatagramSocket socketAudio, socketPresenca;
    private String ipServidor = "";

    private JButton  btnConectar;
    private JLabel   lblStatus, lblProfFalando, lblIpServidor, lblPackets;
    private JProgressBar vuMeter;
    private JSlider  sliderVolume;
    private JTextField txtNome, txtIpServidor;
    private JLabel   lblSeuIp;

    /**
     * Counted on the receive thread and never reset, so the shown total keeps growing across
     * reconnects.
     */
    private long packetsRecv = 0;
    private Timer timerPulso;
    /**
     * Flipped by the pulse timer every 500 ms to alternate the two speaking styles.
     */
    private boolean pulsoAceso = false;

    public ClienteVoz() {
        configurarLookAndFeel();
        setTitle("VozLAN — Cliente do Aluno");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(440, 520);
        setLocationRelativeTo(null);
        setResizable(false);
        initUI();
        // Runs after initUI because the detection thread writes into lblSeuIp, which initUI
        // creates.
        detectarIpLocal();
    }

    private void configurarLookAndFeel() {
        try {
            // Any failure here is ignored and the window keeps the default look.
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            UIManager.put("Panel.background", new Color(28, 32, 48));
            UIManager.put("Label.foreground", Color.WHITE);
            UIManager.put("TextField.background", new Color(20, 24, 38));
            UIManager.put("TextField.foreground", Color.WHITE);
            UIManager.put("TextField.caretForeground", Color.WHITE);
        } catch (Exception ignored) {}
    }

    private void initUI() {
        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBackground(new Color(28, 32, 48));
        root.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        setContentPane(root);

        root.add(criarPainelTopo(),    BorderLayout.NORTH);
        root.add(criarPainelCentral(), BorderLayout.CENTER);
        root.add(criarPainelRodape(),  BorderLayout.SOUTH);
    }

    private JPanel criarPainelTopo() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(new Color(28, 32, 48));

        JLabel lblTitulo = new JLabel("🔊  VozLAN  —  Cliente do Aluno", SwingConstants.CENTER);
        lblTitulo.setFont(new Font("SansSerif", Font.BOLD, 18));
        lblTitulo.setForeground(new Color(120, 220, 180));
        lblTitulo.setAlignmentX(CENTER_ALIGNMENT);

        JLabel lblSub = new JLabel("Receba a voz do professor em tempo real", SwingConstants.CENTER);
        lblSub.setFont(new Font("SansSerif", Font.PLAIN, 12));
        lblSub.setForeground(new Color(140, 150, 170));
        lblSub.setAlignmentX(CENTER_ALIGNMENT);

        p.add(lblTitulo); p.add(Box.createVerticalStrut(4));
        p.add(lblSub);    p.add(Box.createVerticalStrut(10));
        p.add(criarSeparador());
        return p;
    }

    private JPanel criarPainelCentral() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(new Color(28, 32, 48));

        // Config
        JPanel cfg = new JPanel(new GridBagLayout());
        cfg.setBackground(new Color(36, 42, 60));
        cfg.setBorder(criarBordaTitulo("Configuração"));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 8, 5, 8);
        gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1;

        gc.gridx = 0; gc.gridy = 0; gc.weightx = 0.3; cfg.add(rotulo("Seu nome:"), gc);
        gc.gridx = 1; gc.weightx = 0.7;
        txtNome = new JTextField("Aluno"); estilizarCampo(txtNome); cfg.add(txtNome, gc);

        gc.gridx = 0; gc.gridy = 1; gc.weightx = 0.3; cfg.add(rotulo("IP do Professor:"), gc);
        gc.gridx = 1; gc.weightx = 0.7;
        // The default is the limited broadcast address, so without an edit the heartbeat goes to
        // every host on the local network.
        txtIpServidor = new JTextField("255.255.255.255"); estilizarCampo(txtIpServidor); cfg.add(txtIpServidor, gc);

        gc.gridx = 0; gc.gridy = 2; gc.weightx = 0.3; cfg.add(rotulo("Seu IP:"), gc);
        gc.gridx = 1; gc.weightx = 0.7;
        lblSeuIp = rotulo("detectando...");
        lblSeuIp.setForeground(new Color(120, 200, 255));
        cfg.add(lblSeuIp, gc);

        // Indicador professor falando
        lblProfFalando = new JLabel("  ◯  Aguardando professor...", SwingConstants.CENTER);
        lblProfFalando.setFont(new Font("SansSerif", Font.BOLD, 14));
        lblProfFalando.setForeground(new Color(160, 160, 180));
        lblProfFalando.setOpaque(true);
        lblProfFalando.setBackground(new Color(36, 42, 60));
        lblProfFalando.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(60, 80, 100), 2, true),
            BorderFactory.createEmptyBorder(14, 10, 14, 10)
        ));
        lblProfFalando.setAlignmentX(CENTER_ALIGNMENT);
        lblProfFalando.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));

        // Botão conectar
        btnConectar = new JButton("▶  CONECTAR E OUVIR");
        btnConectar.setFont(new Font("SansSerif", Font.BOLD, 14));
        btnConectar.setBackground(new Color(30, 140, 100));
        btnConectar.setForeground(Color.WHITE);
        btnConectar.setFocusPainted(false);
        btnConectar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        btnConectar.setAlignmentX(CENTER_ALIGNMENT);
        btnConectar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The same button both connects and disconnects; toggleConexao picks the action from
        // ouvindo.
        btnConectar.addActionListener(e -> toggleConexao());

        // Vu meter recebido
        JLabel lblVu = rotulo("Nível de Áudio Recebido:");
        vuMeter = new JProgressBar(0, 100);
        vuMeter.setForeground(new Color(50, 200, 150));
        vuMeter.setBackground(new Color(20, 25, 40));
        vuMeter.setStringPainted(false);
        vuMeter.setBorderPainted(false);
        vuMeter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));

        // Volume
        JLabel lblVol = rotulo("Volume de Reprodução:");
        sliderVolume = new JSlider(0, 100, 80);
        sliderVolume.setBackground(new Color(28, 32, 48));
        sliderVolume.setForeground(new Color(120, 220, 180));
        sliderVolume.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

        lblStatus  = criarLabel("● Desconectado", new Color(180, 80, 80));
        lblPackets = criarLabel("Pacotes recebidos: 0", new Color(150, 160, 180));

        p.add(cfg);                        p.add(Box.createVerticalStrut(10));
        p.add(lblProfFalando);             p.add(Box.createVerticalStrut(10));
        p.add(btnConectar);                p.add(Box.createVerticalStrut(10));
        p.add(criarCardInfo("Status", lblStatus)); p.add(Box.createVerticalStrut(5));
        p.add(criarCardInfo("Pacotes", lblPackets)); p.add(Box.createVerticalStrut(12));
        p.add(lblVu);    p.add(Box.createVerticalStrut(3));
        p.add(vuMeter);  p.add(Box.createVerticalStrut(8));
        p.add(lblVol);   p.add(Box.createVerticalStrut(3));
        p.add(sliderVolume);
        return p;
    }

    private JPanel criarPainelRodape() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(new Color(20, 24, 38));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        JLabel lbl = new JLabel("Criado por Joana Exemplo  |  Porta " + PORTA_AUDIO);
        lbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
        lbl.setForeground(new Color(80, 90, 110));
        p.add(lbl, BorderLayout.WEST);
        return p;
    }

    private JLabel rotulo(String t) {
        JLabel l = new JLabel(t); l.setFont(new Font("SansSerif", Font.PLAIN, 11));
        l.setForeground(new Color(160, 170, 190)); return l;
    }
    private JLabel criarLabel(String t, Color c) {
        JLabel l = new JLabel(t); l.setForeground(c); l.setFont(new Font("SansSerif", Font.PLAIN, 12)); return l;
    }
    private void estilizarCampo(JTextField f) {
        f.setBackground(new Color(20, 24, 38)); f.setForeground(Color.WHITE); f.setCaretColor(Color.WHITE);
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(60, 80, 110), 1),
            BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        f.setFont(new Font("Monospaced", Font.PLAIN, 12));
    }
    private JPanel criarCardInfo(String titulo, JLabel valor) {
        JPanel card = new JPanel(new BorderLayout(8, 0));
        card.setBackground(new Color(38, 44, 62));
        card.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(55, 65, 95), 1),
            BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        JLabel lt = new JLabel(titulo + ": "); lt.setFont(new Font("SansSerif", Font.BOLD, 11));
        lt.setForeground(new Color(120, 130, 150));
        card.add(lt, BorderLayout.WEST);
        card.add(valor, BorderLayout.CENTER);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return card;
    }
    private javax.swing.border.Border criarBordaTitulo(String t) {
        return BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(55, 75, 110), 1), t,
            TitledBorder.LEFT, TitledBorder.TOP, new Font("SansSerif", Font.BOLD, 11), new Color(100, 180, 200));
    }
    private JPanel criarSeparador() {
        JPanel s = new JPanel(); s.setBackground(new Color(55, 65, 95));
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1)); s.setPreferredSize(new Dimension(0, 1)); return s;
    }
    private JPanel centrar(JComponent c) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)); p.setBackground(new Color(28, 32, 48)); p.add(c); return p;
    }

    /**
     * Runs on the event thread, so a connect and a disconnect can never overlap.
     */
    private void toggleConexao() {
        if (!ouvindo.get()) conectar(); else desconectar();
    }

    private void conectar() {
        String nome = txtNome.getText().trim();
        // An empty name stops the connection before any field is locked or socket opened.
        if (nome.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Por favor, insira o seu nome.", "Atenção", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Read once per connection; the heartbeat thread resolves this value, so edits take effect
        // only on the next connect.
        ipServidor = txtIpServidor.getText().trim();
        txtNome.setEnabled(false);
        txtIpServidor.setEnabled(false);

        try {
            // A receive loop from an earlier connection may still be writing its last packet.
            // Waiting for it to end keeps it off the new socket and frees its output line.
            if (threadRecepcao != null) threadRecepcao.join();
            // The socket is created before the button and status change, so a bind failure leaves
            // the window in its disconnected look.
            socketAudio = new DatagramSocket(PORTA_AUDIO);
            // Broadcast is enabled so the socket can take part in broadcast traffic on the LAN.
            socketAudio.setBroadcast(true);
            // The 500 ms timeout makes receive return regularly, so the loop can see ouvindo turn
            // false and check for silence.
            socketAudio.setSoTimeout(500);
            ouvindo.set(true);
            // Each connection starts from silence, so its first packet lights the indicator again.
            recebendo.set(false);

            btnConectar.setText("⏹  DESCONECTAR");
            btnConectar.setBackground(new Color(150, 50, 50));
            lblStatus.setText("● Conectado — ouvindo...");
            lblStatus.setForeground(new Color(80, 220, 140));

            // Each connection gets a new receive thread; the join above makes sure the previous
            // one has ended first.
            threadRecepcao = new Thread(this::loopRecepcao, "VozLAN-Recepcao");
            threadRecepcao.setDaemon(true);
            threadRecepcao.start();

            // Thread de heartbeat (presença)
            iniciarHeartbeat(nome);
        } catch (Exception e) {
            // The join, bind or thread start failing lands here and unlocks the fields; ouvindo
            // stays false so no loop starts.
            JOptionPane.showMessageDialog(this, "Erro ao conectar:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
            ouvindo.set(false); txtNome.setEnabled(true); txtIpServidor.setEnabled(true);
        }
    }

    private void desconectar() {
        // Cleared before the sockets close so the exceptions the closes raise in the worker
        // threads are treated as a normal stop.
        ouvindo.set(false);
        // Closing the socket makes a blocked receive throw at once instead of waiting for the
        // timeout.
        if (socketAudio    != null) socketAudio.close();
        if (socketPresenca != null) socketPresenca.close();
        // Wakes the heartbeat from its sleep, so it ends now and not after a quick reconnect.
        if (threadHeartbeat != null) threadHeartbeat.interrupt();
        btnConectar.setText("▶  CONECTAR E OUVIR");
        btnConectar.setBackground(new Color(30, 140, 100));
        lblStatus.setText("● Desconectado");
        lblStatus.setForeground(new Color(180, 80, 80));
        // Called directly because desconectar runs on the event thread, where the pulse timer must
        // be stopped.
        definirProfFalando(false);
        vuMeter.setValue(0);
        txtNome.setEnabled(true); txtIpServidor.setEnabled(true);
    }

    /**
     * Runs on its own thread for one connection: it owns the speaker line from open to close, and
     * its only ways out are ouvindo turning false or an exception.
     */
    private void loopRecepcao() {
        SourceDataLine speaker = null;
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMATO);
            speaker = (SourceDataLine) AudioSystem.getLine(info);
            // The line buffer is four receive buffers, 8192 bytes or about 186 ms, so playback can
            // absorb small gaps between packets.
            speaker.open(FORMATO, BUFFER_SIZE * 4);
            speaker.start();

            byte[] buf   = new byte[BUFFER_SIZE];
            // Starts at the connect time so the silence check in the timeout branch measures from
            // the first packet or from the start.
            long   ultimoPkt = System.currentTimeMillis();

            while (ouvindo.get()) {
                // A new packet object each pass gets its length reset to the full buffer, so a
                // short datagram never limits the next one.
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try {
                    socketAudio.receive(pkt);
                    ultimoPkt = System.currentTimeMillis();
                    packetsRecv++;

                    // Aplica volume
                    int volume = sliderVolume.getValue();
                    byte[] saida = aplicarVolume(pkt.getData(), pkt.getLength(), volume);
                    // Only the received length is written; the rest of the shared buffer may hold
                    // bytes from an earlier packet.
                    speaker.write(saida, 0, pkt.getLength());

                    // Vu meter
                    int nivel = calcularNivel(pkt.getData(), pkt.getLength());
                    // Captured as a string now because packetsRecv keeps changing on this thread
                    // before the queued update runs.
                    final String pkts = String.valueOf(packetsRecv);
                    SwingUtilities.invokeLater(() -> {
                        // Lights the indicator only on the first packet after silence; later
                        // packets leave the running pulse timer alone.
                        if (!recebendo.get()) definirProfFalando(true);
                        recebendo.set(true);
                        vuMeter.setValue(nivel);
                        // Above 70 the bar turns red and above 40 yellow, otherwise green; for
                        // example a level of 75 shows red and 30 shows green.
                        vuMeter.setForeground(nivel > 70 ? new Color(220, 80, 50) :
                            nivel > 40 ? new Color(220, 180, 50) : new Color(50, 200, 150));
                        lblPackets.setText("Pacotes recebidos: " + pkts);
                    });

                } catch (SocketTimeoutException e) {
                    // Verifica se parou de receber (mais de 1s sem pacote)
                    if (System.currentTimeMillis() - ultimoPkt > 1000) {
                        SwingUtilities.invokeLater(() -> {
                            // Dims only on a change of state, so repeated timeouts during a long
                            // silence don't reset the indicator again and again.
                            if (recebendo.get()) definirProfFalando(false);
                            recebendo.set(false); vuMeter.setValue(0);
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Errors are reported, and the connection closed, only while still listening; the
            // exception caused by desconectar closing the socket is dropped.
            if (ouvindo.get())
                SwingUtilities.invokeLater(() -> {
                    desconectar();
                    JOptionPane.showMessageDialog(this, "Erro na recepção:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                });
        } finally {
            // drain lets queued audio finish playing before the line is closed. The meter reset is
            // queued after any level update this loop has queued, so the meter ends at zero.
            if (speaker != null) { speaker.drain(); speaker.close(); }
            SwingUtilities.invokeLater(() -> vuMeter.setValue(0));
        }
    }

    /**
     * The presence socket uses any free local port; only the destination port is fixed.
     */
    private void iniciarHeartbeat(String nome) {
        threadHeartbeat = new Thread(() -> {
            try {
                socketPresenca = new DatagramSocket();
                // Resolving a name or a typed address happens once here; a failure falls to the
                // general catch below and ends the connection.
                InetAddress dest = InetAddress.getByName(ipServidor);
                // The name goes out as its bytes in the platform's default character set, with
                // nothing else in the message.
                byte[] msg = nome.getBytes();
                while (ouvindo.get()) {
                    DatagramPacket pkt = new DatagramPacket(msg, msg.length, dest, PORTA_PRESENCA);
                    // A failed send is ignored so one lost announcement doesn't stop the next
                    // ones.
                    try { socketPresenca.send(pkt); } catch (Exception ignored) {}
                    // Sends repeat every five seconds; desconectar interrupts this sleep so the
                    // thread ends right away.
                    Thread.sleep(5000);
                }
            } catch (InterruptedException fim) {
                // desconectar interrupted the sleep.
            } catch (Exception e) {
                // A teacher address that cannot be resolved ends the connection with an error.
                if (ouvindo.get())
                    SwingUtilities.invokeLater(() -> {
                        desconectar();
                        JOptionPane.showMessageDialog(this, "Erro na presença:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                    });
            }
        }, "VozLAN-Heartbeat");
        threadHeartbeat.setDaemon(true);
        threadHeartbeat.start();
    }

    /**
     * Must run on the event thread because it touches the label and the Swing timer.
     */
    private void definirProfFalando(boolean ativo) {
        // Any earlier pulse timer is stopped first, so at most one timer drives the label.
        if (timerPulso != null) timerPulso.stop();
        if (ativo) {
            // This base color shows until the first timer tick, 500 ms later, sets the pulsing
            // style.
            lblProfFalando.setBackground(new Color(20, 80, 50));
            timerPulso = new Timer(500, e -> {
                pulsoAceso = !pulsoAceso;
                if (pulsoAceso) {
                    lblProfFalando.setText("  🔴  PROFESSOR FALANDO...");
                    lblProfFalando.setForeground(new Color(120, 255, 160));
                    lblProfFalando.setBackground(new Color(20, 90, 55));
                } else {
                    lblProfFalando.setText("  🔊  PROFESSOR FALANDO...");
                    lblProfFalando.setForeground(new Color(80, 220, 130));
                    lblProfFalando.setBackground(new Color(20, 70, 45));
                }
            });
            timerPulso.start();
        } else {
            lblProfFalando.setText("  ◯  Aguardando professor...");
            lblProfFalando.setForeground(new Color(160, 160, 180));
            lblProfFalando.setBackground(new Color(36, 42, 60));
        }
    }

    /**
     * Returns the RMS of the packet's 16-bit samples scaled so that full scale maps to 300, capped
     * at 100. An RMS of 8192 gives 8192 / 32768 × 300 = 75.
     */
    private int calcularNivel(byte[] buf, int len) {
        long sum = 0;
        // Stepping by two with i < len - 1 reads only whole samples; an odd last byte is skipped.
        for (int i = 0; i < len - 1; i += 2) {
            short s = (short)((buf[i+1] << 8) | (buf[i] & 0xFF));
            sum += (long)s * s;
        }
        // For a length of 0 or 1 the sum and the divisor are both zero, the result is NaN and the
        // cast turns it into 0.
        return Math.min(100, (int)(Math.sqrt((double) sum / (len / 2)) / 32768.0 * 300));
    }

    /**
     * Returns a new buffer of len bytes holding each sample multiplied by volume / 100; with the
     * slider at 80 a sample of 10000 becomes 8000. A trailing odd byte is left as zero.
     */
    private byte[] aplicarVolume(byte[] buf, int len, int volume) {
        byte[] out = new byte[len];
        double vol = volume / 100.0;
        for (int i = 0; i < len - 1; i += 2) {
            short s = (short)((buf[i+1] << 8) | (buf[i] & 0xFF));
            // The cast truncates toward zero and the clamp keeps the result inside the 16-bit
            // range before it is split back into two bytes.
            int novo = Math.max(-32768, Math.min(32767, (int)(s * vol)));
            out[i]   = (byte)(novo & 0xFF);
            out[i+1] = (byte)((novo >> 8) & 0xFF);
        }
        return out;
    }

    /**
     * Runs on a separate thread so the lookup does not hold up the window, and shows the address
     * the local host name resolves to.
     */
    private void detectarIpLocal() {
        new Thread(() -> {
            try {
                String ip = InetAddress.getLocalHost().getHostAddress();
                SwingUtilities.invokeLater(() -> lblSeuIp.setText(ip));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> lblSeuIp.setText("não detectado"));
            }
        }).start();
    }

    public static void main(String[] args) {
        // The window is built on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new ClienteVoz().setVisible(true));
    }
}
