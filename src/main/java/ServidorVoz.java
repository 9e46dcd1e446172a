/*
 * Captures microphone audio and broadcasts it as raw UDP packets on the LAN, while a separate
 * listener tracks which students have announced themselves. The Swing button toggles transmission:
 * iniciarTransmissao opens a send socket and starts the capture thread, which reads fixed-size
 * chunks from the microphone, sends each one to the broadcast address on the audio port and posts
 * level and packet-count updates back to the event thread. pararTransmissao clears the shared flag
 * and closes the socket to end that loop. A presence thread, started once from the constructor,
 * records the sender IP and arrival time of each packet on the presence port in a synchronized
 * map. A five-second timer then drops entries older than fifteen seconds and prunes the visible
 * list to match.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * VozLAN — Servidor (Professor)
 * ================================================================
 *
 * COMPILAR:
 *   javac ServidorVoz.java
 *
 * EXECUTAR:
 *   1. java ServidorVoz
 *   2. Clique em "Iniciar Transmissão"
 *
 * PORTAS USADAS:
 *   9870 UDP  → stream de áudio (partiu daqui para os alunos)
 *   9871 UDP  → presença (alunos avisam que entraram)
 */
public class ServidorVoz extends JFrame {

    // ----------------------------------------------------------------
    // Constantes de rede e áudio
    // ----------------------------------------------------------------
    static final int    PORTA_AUDIO   = 9870;   // UDP stream de voz
    static final int    PORTA_PRESENCA = 9871;  // UDP presença de alunos
    /**
     * By default this is the limited broadcast address, so packets reach only hosts on the local
     * segment. The system property vozlan.broadcast sets another address.
     */
    static final String BROADCAST_IP  = System.getProperty("vozlan.broadcast", "255.255.255.255");
    /**
     * At 22050 frames per second and 2 bytes per frame, or 44100 bytes per second, 2048 bytes are
     * 1024 samples, about 46 ms of audio, so a steady stream sends roughly 21.5 packets per
     * second.
     */
    static final int    BUFFER_SIZE   = 2048;   // bytes por pacote de áudio

    // Formato de áudio: mono, 22050 Hz, 16 bits
    static final AudioFormat FORMATO = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            22050, 16, 1, 2, 22050, false
    );

    // ----------------------------------------------------------------
    // Estado
    // ----------------------------------------------------------------
    private final AtomicBoolean transmitindo = new AtomicBoolean(false);
    /**
     * Kept across transmissions so that the next start can join the previous capture thread before
     * it opens a new socket.
     */
    private Thread              threadAudio;
    private Thread              threadPresenca;
    /**
     * A send-only socket on a port chosen by the system, replaced on each start; closing it is how
     * pararTransmissao cuts off a send that is in progress.
     */
    private DatagramSocket      socketAudio;
    private DatagramSocket      socketPresenca;
    /**
     * Written by the capture thread and reset to zero on each start; the event thread only sees
     * copies handed over through invokeLater.
     */
    private long                packetsSent = 0;

    // Lista de alunos conectados: IP → último heartbeat (ms)
    private final Map<String, Long> alunosConectados = Collections.synchronizedMap(new LinkedHashMap<>());

    // ----------------------------------------------------------------
    // Componentes da UI
    // ----------------------------------------------------------------
    private JButton     btnTransmitir;
    private JLabel      lblStatus;
    private JLabel      lblAlunos;
    private JLabel      lblPackets;
    private JProgressBar vuMeter;
    private JList<String> listaAlunos;
    /**
     * Backing model of the student list, changed only on the event thread, where each row has the
     * form "🟢 IP  (payload)".
     */
    private DefaultListModel<String> modeloLista;
    private JLabel      lblIpLocal;

    // ----------------------------------------------------------------
    // Construtor
    // ----------------------------------------------------------------
    public ServidorVoz() {
        // Look-and-feel defaults are set before initUI creates any component, so the colors put
        // into UIManager apply to those components.
        configurarLookAndFeel();
        setTitle("VozLAN — Servidor do Professor");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(520, 560);
        setLocationRelativeTo(null);
        setResizable(false);
        // initUI must run before the next two calls, because the presence thread and the IP lookup
        // post updates to modeloLista, lblAlunos and lblIpLocal, which would still be null
        // otherwise.
        initUI();
        iniciarMonitorPresenca();
        atualizarIpLocal();
    }

    // ----------------------------------------------------------------
    // Aparência
    // ----------------------------------------------------------------
    private void configurarLookAndFeel() {
        // If the Metal look and feel cannot be set, the exception is swallowed, the color puts
        // after it are skipped, and the frame keeps the default look.
        try {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            UIManager.put("Panel.background",        new Color(30, 35, 50));
            UIManager.put("Label.foreground",        Color.WHITE);
            UIManager.put("List.background",         new Color(20, 25, 40));
            UIManager.put("List.foreground",         new Color(180, 220, 255));
            UIManager.put("ScrollPane.background",   new Color(20, 25, 40));
        } catch (Exception ignored) {}
    }

    // ----------------------------------------------------------------
    // Montagem da UI
    // ----------------------------------------------------------------
    private void initUI() {
        JPanel painel = new JPanel(new BorderLayout(10, 10));
        painel.setBackground(new Color(30, 35, 50));
        painel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        setContentPane(painel);

        // With BorderLayout, the header and footer keep their preferred heights and the center
        // panel takes the rest of the fixed 520×560 frame.
        painel.add(criarPainelTopo(),    BorderLayout.NORTH);
        painel.add(criarPainelCentral(), BorderLayout.CENTER);
        painel.add(criarPainelRodape(),  BorderLayout.SOUTH);
    }

    private JPanel criarPainelTopo() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(new Color(30, 35, 50));

        JLabel titulo = new JLabel("🎤  VozLAN  —  Servidor do Professor", SwingConstants.CENTER);
        titulo.setFont(new Font("SansSerif", Font.BOLD, 18));
        titulo.setForeground(new Color(100, 200, 255));
        // BoxLayout places children by their alignmentX, not by the label's text alignment, so
        // both header labels need center alignment to be centered.
        titulo.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel sub = new JLabel("Transmissão de voz em tempo real via LAN", SwingConstants.CENTER);
        sub.setFont(new Font("SansSerif", Font.PLAIN, 12));
        sub.setForeground(new Color(150, 160, 180));
        sub.setAlignmentX(Component.CENTER_ALIGNMENT);

        p.add(titulo);
        p.add(Box.createVerticalStrut(4));
        p.add(sub);
        p.add(Box.createVerticalStrut(10));
        p.add(criarSeparador());
        return p;
    }

    private JPanel criarPainelCentral() {
        JPanel p = new JPanel(new BorderLayout(10, 10));
        p.setBackground(new Color(30, 35, 50));

        // --- coluna esquerda: controles ---
        JPanel ctrl = new JPanel();
        ctrl.setLayout(new BoxLayout(ctrl, BoxLayout.Y_AXIS));
        ctrl.setBackground(new Color(30, 35, 50));

        btnTransmitir = new JButton("▶  INICIAR TRANSMISSÃO");
        btnTransmitir.setFont(new Font("SansSerif", Font.BOLD, 14));
        btnTransmitir.setBackground(new Color(40, 160, 80));
        btnTransmitir.setForeground(Color.WHITE);
        btnTransmitir.setFocusPainted(false);
        btnTransmitir.setPreferredSize(new Dimension(320, 55));
        btnTransmitir.setMaximumSize(new Dimension(Integer.MAX_VALUE, 55));
        btnTransmitir.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // This button is the only trigger for starting or stopping, so toggleTransmissao always
        // runs on the event thread.
        btnTransmitir.addActionListener(e -> toggleTransmissao());

        // VU meter
        JLabel lblNivel = new JLabel("Nível do Microfone:");
        lblNivel.setForeground(new Color(180, 190, 210));
        lblNivel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        // Left alignment keeps this label flush with the full-width meter below it in the vertical
        // BoxLayout.
        lblNivel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The 0–100 range matches the values that calcularNivel returns.
        vuMeter = new JProgressBar(0, 100);
        vuMeter.setStringPainted(false);
        vuMeter.setForeground(new Color(50, 200, 100));
        vuMeter.setBackground(new Color(20, 25, 40));
        // The 18-pixel maximum height stops the vertical BoxLayout from stretching the meter into
        // spare height.
        vuMeter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        vuMeter.setBorderPainted(false);

        lblStatus = criarLabel("● Aguardando...", new Color(180, 180, 100));
        lblPackets = criarLabel("Pacotes enviados: 0", new Color(160, 170, 190));
        lblIpLocal = criarLabel("IP local: detectando...", new Color(120, 200, 255));

        ctrl.add(Box.createVerticalStrut(8));
        // The button is wrapped by centrar so that it keeps its preferred 320×55 size instead of
        // being widened to the column by its unbounded maximum width.
        ctrl.add(centrar(btnTransmitir));
        ctrl.add(Box.createVerticalStrut(16));
        ctrl.add(criarCardInfo("Status", lblStatus));
        ctrl.add(Box.createVerticalStrut(6));
        ctrl.add(criarCardInfo("Rede", lblIpLocal));
        ctrl.add(Box.createVerticalStrut(6));
        ctrl.add(criarCardInfo("Transmissão", lblPackets));
        ctrl.add(Box.createVerticalStrut(12));
        ctrl.add(lblNivel);
        ctrl.add(Box.createVerticalStrut(4));
        ctrl.add(vuMeter);

        // --- coluna direita: lista de alunos ---
        JPanel painelAlunos = new JPanel(new BorderLayout(0, 4));
        painelAlunos.setBackground(new Color(30, 35, 50));
        painelAlunos.setBorder(criarBordaTitulo("Alunos Conectados"));

        modeloLista = new DefaultListModel<>();
        listaAlunos = new JList<>(modeloLista);
        listaAlunos.setFont(new Font("Monospaced", Font.PLAIN, 12));
        listaAlunos.setBackground(new Color(20, 25, 40));
        listaAlunos.setForeground(new Color(180, 220, 255));
        listaAlunos.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        lblAlunos = new JLabel("0 aluno(s) ouvindo");
        lblAlunos.setFont(new Font("SansSerif", Font.ITALIC, 11));
        lblAlunos.setForeground(new Color(150, 160, 180));

        JScrollPane sp = new JScrollPane(listaAlunos);
        painelAlunos.add(sp, BorderLayout.CENTER);
        painelAlunos.add(lblAlunos, BorderLayout.SOUTH);

        // Only the width counts here: BorderLayout.EAST gives the list column 160 pixels and
        // stretches it to the panel's height.
        painelAlunos.setPreferredSize(new Dimension(160, 0));
        p.add(ctrl,        BorderLayout.CENTER);
        p.add(painelAlunos, BorderLayout.EAST);
        return p;
    }

    private JPanel criarPainelRodape() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(new Color(22, 27, 42));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));

        JLabel rodape = new JLabel("Criado por Equipe Exemplo  |  Porta " + PORTA_AUDIO);
        rodape.setFont(new Font("SansSerif", Font.PLAIN, 10));
        rodape.setForeground(new Color(90, 100, 120));
        p.add(rodape, BorderLayout.WEST);
        return p;
    }

    // ----------------------------------------------------------------
    // Helpers de UI
    // ----------------------------------------------------------------
    private JLabel criarLabel(String texto, Color cor) {
        JLabel l = new JLabel(texto);
        l.setForeground(cor);
        l.setFont(new Font("SansSerif", Font.PLAIN, 12));
        return l;
    }

    private JPanel criarCardInfo(String label, JLabel valor) {
        JPanel card = new JPanel(new BorderLayout(8, 0));
        card.setBackground(new Color(40, 46, 65));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(60, 70, 100), 1),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)
        ));
        JLabel lbl = new JLabel(label + ": ");
        lbl.setFont(new Font("SansSerif", Font.BOLD, 11));
        lbl.setForeground(new Color(130, 140, 160));
        card.add(lbl,   BorderLayout.WEST);
        card.add(valor, BorderLayout.CENTER);
        // The 36-pixel maximum height keeps each card from growing vertically in the BoxLayout
        // column, while its width can still fill the column.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return card;
    }

    private Border criarBordaTitulo(String titulo) {
        return BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(60, 80, 120), 1),
                titulo, TitledBorder.LEFT, TitledBorder.TOP,
                new Font("SansSerif", Font.BOLD, 11),
                new Color(120, 170, 220)
        );
    }

    private JPanel criarSeparador() {
        JPanel sep = new JPanel();
        sep.setBackground(new Color(60, 70, 100));
        // A panel one pixel high whose background color draws the divider line under the header.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        sep.setPreferredSize(new Dimension(0, 1));
        return sep;
    }

    private JPanel centrar(JComponent c) {
        // FlowLayout gives the child its preferred size, so the wrapped component is centered
        // rather than stretched.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        p.setBackground(new Color(30, 35, 50));
        p.add(c);
        return p;
    }

    // ----------------------------------------------------------------
    // Lógica de transmissão
    // ----------------------------------------------------------------

    /**
     * Alterna entre iniciar e parar a transmissão.
     * Chamado pelo botão da UI.
     */
    private void toggleTransmissao() {
        // The shared flag picks the branch: it is true from a successful start until
        // pararTransmissao or a failed start clears it.
        if (!transmitindo.get()) {
            iniciarTransmissao();
        } else {
            pararTransmissao();
        }
    }

    /**
     * Abre o socket de saída, liga o microfone e começa a enviar pacotes.
     *
     * COMO FUNCIONA:
     *   1. Cria socket UDP com porta livre (sistema escolhe)
     *   2. Ativa broadcast no socket
     *   3. Inicia thread de captura de áudio
     */
    private void iniciarTransmissao() {
        try {
            // A capture thread from an earlier transmission may still be in its last microphone
            // read. Waiting for it to end keeps it off the new socket and frees the microphone.
            if (threadAudio != null) threadAudio.join();
            // The format check comes before the socket is opened, so a missing microphone ends in
            // a dialog and leaves the flag and the button untouched.
            if (!AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, FORMATO))) {
                JOptionPane.showMessageDialog(this,
                        "Microfone não encontrado ou não suportado.\nVerifique as permissões de áudio.",
                        "Erro de Áudio", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // A new socket is made for each transmission, because pararTransmissao closes the
            // previous one and a closed DatagramSocket cannot be reopened.
            socketAudio = new DatagramSocket();   // porta aleatória para enviar
            socketAudio.setBroadcast(true);       // permite broadcast

            // The flag is set before the thread starts, because loopCaptura tests it first and
            // would exit at once if it were still false.
            transmitindo.set(true);
            packetsSent = 0;

            btnTransmitir.setText("⏹  PARAR TRANSMISSÃO");
            btnTransmitir.setBackground(new Color(180, 50, 50));
            setStatus("● TRANSMITINDO ao vivo...", new Color(80, 220, 100));

            // As a daemon, the thread does not keep the JVM alive while it is blocked in a
            // microphone read.
            threadAudio = new Thread(this::loopCaptura, "VozLAN-Captura");
            threadAudio.setDaemon(true);
            threadAudio.start();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "Erro ao iniciar transmissão:\n" + e.getMessage(),
                    "Erro", JOptionPane.ERROR_MESSAGE);
            // Only the flag needs resetting, because the button and status change after the socket
            // is set up, so a failure while opening it leaves them in the stopped state.
            transmitindo.set(false);
        }
    }

    /**
     * Para a transmissão e fecha o socket de áudio.
     */
    private void pararTransmissao() {
        // The flag is cleared before the socket is closed, so a send that then fails on the closed
        // socket reaches loopCaptura's catch with the flag already false and shows no error
        // dialog.
        transmitindo.set(false);
        if (socketAudio != null) socketAudio.close();

        btnTransmitir.setText("▶  INICIAR TRANSMISSÃO");
        btnTransmitir.setBackground(new Color(40, 160, 80));
        setStatus("● Aguardando...", new Color(180, 180, 100));
        vuMeter.setValue(0);
        // Only the displayed counter is reset here; packetsSent itself goes back to zero on the
        // next start.
        lblPackets.setText("Pacotes enviados: 0");
    }

    /**
     * Loop de captura de áudio — roda em thread separada.
     *
     * FLUXO:
     *   while (transmitindo) {
     *       ler BUFFER_SIZE bytes do microfone
     *       criar DatagramPacket com os bytes
     *       enviar via broadcast UDP
     *       calcular nível para o VU meter
     *   }
     */
    private void loopCaptura() {
        TargetDataLine microfone = null;
        try {
            // The microphone line is opened inside the capture thread and closed in its finally
            // block, so each transmission owns its own line from open to close.
            microfone = (TargetDataLine) AudioSystem.getLine(
                    new DataLine.Info(TargetDataLine.class, FORMATO));
            // The line buffer holds four packets, 8192 bytes, about 186 ms of audio at 44100 bytes
            // per second.
            microfone.open(FORMATO, BUFFER_SIZE * 4);
            microfone.start();

            byte[] buffer = new byte[BUFFER_SIZE];
            InetAddress broadcastAddr = InetAddress.getByName(BROADCAST_IP);

            while (transmitindo.get()) {
                // read blocks until the requested bytes are captured or the line stops, which
                // paces the loop to the audio rate, about one packet every 46 ms.
                int lidos = microfone.read(buffer, 0, buffer.length);
                if (lidos <= 0) continue;

                // Once pararTransmissao has closed the socket, this skips the send, and the loop
                // condition then sees the cleared flag and exits.
                if (socketAudio.isClosed()) continue;

                // Envia o pacote de áudio para todos na LAN
                DatagramPacket pacote = new DatagramPacket(
                        buffer, lidos, broadcastAddr, PORTA_AUDIO);
                // Each packet carries only the raw little-endian PCM bytes, with no header or
                // sequence number, so a receiver has to assume FORMATO.
                socketAudio.send(pacote);
                packetsSent++;

                // Atualiza VU meter na thread da UI
                int nivel = calcularNivel(buffer, lidos);
                // The count is copied into a local so that the lambda, which runs later on the
                // event thread, shows the value from this send even after the loop has moved on.
                long pkts = packetsSent;
                SwingUtilities.invokeLater(() -> {
                    vuMeter.setValue(nivel);
                    // Color bands: above 70 is red, 41 to 70 is yellow and anything lower is
                    // green, so a level of 55 turns the bar yellow.
                    vuMeter.setForeground(nivel > 70
                            ? new Color(220, 80, 50)
                            : nivel > 40
                            ? new Color(220, 180, 50)
                            : new Color(50, 200, 100));
                    lblPackets.setText("Pacotes enviados: " + pkts);
                });
            }

        } catch (Exception e) {
            if (transmitindo.get()) {   // só avisa se não foi parada intencionalmente
                SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(this,
                                "Erro na transmissão:\n" + e.getMessage(),
                                "Erro", JOptionPane.ERROR_MESSAGE));
            }
        } finally {
            // Stopping and closing the line releases the microphone for the next transmission,
            // whose start waits on this thread through join.
            if (microfone != null) { microfone.stop(); microfone.close(); }
            // Posted after every level update from the loop, this runs after them on the event
            // thread, so the meter does not stay at a stale value.
            SwingUtilities.invokeLater(() -> vuMeter.setValue(0));
        }
    }

    /**
     * Thread que escuta pacotes de presença dos alunos na porta 9871.
     *
     * Se um aluno não enviar sinal por 15 segundos, é considerado desconectado.
     */
    private void iniciarMonitorPresenca() {
        new Thread(() -> {
            try {
                // If this port is already bound, the error is shown and the thread ends, so the
                // student list stays empty.
                socketPresenca = new DatagramSocket(PORTA_PRESENCA);
                // The 256-byte buffer is reused for each packet, and a longer presence message is
                // cut to 256 bytes.
                byte[] buf = new byte[256];

                while (true) {
                    // A new packet object on each pass resets the length to the full buffer, since
                    // receive shrinks it to the size of the last message.
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socketPresenca.receive(p);

                    String ip = p.getAddress().getHostAddress();
                    String info = ip + "  (" + new String(p.getData(), 0, p.getLength()).trim() + ")";

                    // The map keeps only the latest time for each IP, so repeated packets from one
                    // student refresh one entry instead of adding new ones.
                    alunosConectados.put(ip, System.currentTimeMillis());
                    atualizarListaAlunos(info, ip);
                }
            } catch (Exception e) {
                SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(this,
                                "Erro ao receber presença dos alunos:\n" + e.getMessage(),
                                "Erro", JOptionPane.ERROR_MESSAGE));
            }
        }, "VozLAN-Presenca").start();

        // Timer de limpeza: remove alunos que não enviaram sinal há 15s
        new Timer(5000, e -> {
            // javax.swing.Timer runs this on the event thread every 5000 ms, and an entry goes
            // once more than 15000 ms have passed. A student whose last packet is 14 s old at one
            // tick survives that tick and is removed at the next one, 19 s after that packet.
            long agora = System.currentTimeMillis();
            alunosConectados.entrySet().removeIf(entry -> agora - entry.getValue() > 15_000);
            SwingUtilities.invokeLater(this::redesenharLista);
        }).start();
    }

    private void atualizarListaAlunos(String label, String ip) {
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < modeloLista.size(); i++) {
                // Rows are matched by the leading "🟢 " + IP text and the spaces after it, so an IP
                // does not match a longer one that it prefixes. A known IP has its row replaced
                // in place, and a new IP is appended at the end.
                if (modeloLista.get(i).startsWith("🟢 " + ip + "  ")) {
                    modeloLista.set(i, "🟢 " + label);
                    lblAlunos.setText(modeloLista.size() + " aluno(s) ouvindo");
                    return;
                }
            }
            modeloLista.addElement("🟢 " + label);
            lblAlunos.setText(modeloLista.size() + " aluno(s) ouvindo");
        });
    }

    private void redesenharLista() {
        // The keys are copied once, so every row is matched against the same snapshot of connected
        // IPs.
        List<String> ips = new ArrayList<>(alunosConectados.keySet());
        // Walking from the end lets rows be removed without shifting the indices that are still to
        // be visited.
        for (int i = modeloLista.size() - 1; i >= 0; i--) {
            String entrada = modeloLista.get(i);
            // A row stays only if it begins with "🟢 ", a connected IP and two spaces, which is the
            // same prefix that atualizarListaAlunos matches on.
            boolean aindaConectado = ips.stream().anyMatch(ip -> entrada.startsWith("🟢 " + ip + "  "));
            if (!aindaConectado) modeloLista.remove(i);
        }
        lblAlunos.setText(modeloLista.size() + " aluno(s) ouvindo");
    }

    // ----------------------------------------------------------------
    // Utilitários de áudio
    // ----------------------------------------------------------------

    /**
     * Calcula o nível RMS do pacote de áudio (0–100) para o VU meter.
     * RMS = raiz quadrada da média dos quadrados das amostras.
     */
    private int calcularNivel(byte[] buf, int len) {
        long soma = 0;
        // Samples are 16-bit little-endian as in FORMATO: the second byte is the high byte and
        // keeps its sign, and the first is masked to 0–255. Bytes 0x34, 0x12 give 0x1234 = 4660,
        // and 0xFF, 0xFF give -1. A trailing odd byte is skipped.
        for (int i = 0; i < len - 1; i += 2) {
            short amostra = (short)((buf[i + 1] << 8) | (buf[i] & 0xFF));
            soma += (long) amostra * amostra;
        }
        // The sum is divided by the number of whole samples, len/2, so a 2048-byte packet averages
        // 1024 squares.
        double rms = Math.sqrt((double) soma / (len / 2));
        // The RMS is taken as a fraction of full scale, multiplied by 300 and capped at 100, so
        // about a third of full scale (RMS 10923) already fills the meter. An RMS of 3277 gives
        // 3277/32768×300 ≈ 30.
        return (int) Math.min(100, (rms / 32768.0) * 300);
    }

    private void setStatus(String texto, Color cor) {
        lblStatus.setText(texto);
        lblStatus.setForeground(cor);
    }

    private void atualizarIpLocal() {
        new Thread(() -> {
            try {
                // The lookup runs on its own thread, so the constructor, which is called on the
                // event thread, does not wait for host name resolution.
                String ip = InetAddress.getLocalHost().getHostAddress();
                SwingUtilities.invokeLater(() ->
                        lblIpLocal.setText("IP: " + ip + "  |  Broadcast: " + BROADCAST_IP));
            } catch (Exception ignored) {
                // On failure the label drops the broadcast address as well.
                SwingUtilities.invokeLater(() -> lblIpLocal.setText("Não foi possível detectar o IP"));
            }
        }).start();
    }

    // ----------------------------------------------------------------
    // main
    // ----------------------------------------------------------------
    public static void main(String[] args) {
        // The frame is built on the event thread, which is also where the constructor starts the
        // presence thread, the cleanup timer and the IP lookup.
        SwingUtilities.invokeLater(() -> new ServidorVoz().setVisible(true));
    }
}
