/*
 * Drives a ClienteVoz window end to end, with loopback sockets taking the teacher's part. Each
 * test builds the window on the event thread and fills its fields through reflection. It then
 * clicks buttons with invokeLater and polls labels until the expected text appears or three
 * seconds pass. The first test binds the presence port itself to read the name the client
 * announces, then feeds audio packets to the client's audio port. The second checks that a blank
 * name only raises a warning dialog.
 */
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Roda com o stand-in de som de stubs/; o professor é 127.0.0.1. */
public class ClienteVozTest {

    static ClienteVoz abrirJanela(String nome) throws Exception {
        ClienteVoz c = AuxiliarTeste.naEdt(() -> { ClienteVoz j = new ClienteVoz(); j.setVisible(true); return j; });
        AuxiliarTeste.naEdt(() -> {
            AuxiliarTeste.<JTextField>campo(c, "txtNome").setText(nome);
            AuxiliarTeste.<JTextField>campo(c, "txtIpServidor").setText("127.0.0.1");
            return null;
        });
        return c;
    }

    /** 1024 amostras de 16 bits little-endian, todas 3277: RMS 3277, nível 30. */
    static void enviarAudio(DatagramSocket professor) throws Exception {
        byte[] dados = new byte[2048];
        // Each sample is written low byte first: 3277 is 12·256 + 205, so every even index holds
        // 205 (as a byte, -51) and every odd index holds 12, giving 2048 bytes for 1024 samples.
        for (int i = 0; i < dados.length; i += 2) { dados[i] = (byte) (3277 & 0xFF); dados[i + 1] = (byte) (3277 >> 8); }
        // The client must already be listening on PORTA_AUDIO, since UDP simply drops a packet
        // that nobody receives.
        professor.send(new DatagramPacket(dados, dados.length, InetAddress.getByName("127.0.0.1"), ClienteVoz.PORTA_AUDIO));
    }

    @Test
    public void conectaOuveEDesconecta() throws Exception {
        ClienteVoz c = abrirJanela("Ana");
        JButton btn = AuxiliarTeste.campo(c, "btnConectar");
        JLabel status = AuxiliarTeste.campo(c, "lblStatus");
        JLabel pacotes = AuxiliarTeste.campo(c, "lblPackets");
        JLabel falando = AuxiliarTeste.campo(c, "lblProfFalando");
        JProgressBar vu = AuxiliarTeste.campo(c, "vuMeter");
        JTextField nome = AuxiliarTeste.campo(c, "txtNome");
        JTextField ip = AuxiliarTeste.campo(c, "txtIpServidor");

        try (DatagramSocket presenca = new DatagramSocket(new InetSocketAddress("127.0.0.1", ClienteVoz.PORTA_PRESENCA));
             DatagramSocket professor = new DatagramSocket()) {
            // With this timeout, receive throws SocketTimeoutException after 3 s instead of
            // hanging if the click never sends a presence packet.
            presenca.setSoTimeout(3000);
            AuxiliarTeste.clicar(btn);
            DatagramPacket p = new DatagramPacket(new byte[256], 256);
            presenca.receive(p);
            // The presence payload is just the name's bytes, with no framing, so the whole packet
            // must equal "Ana".
            assertEquals("Ana", new String(p.getData(), 0, p.getLength()));
            AuxiliarTeste.esperar("conectado", 3000, () -> status.getText().startsWith("● Conectado"));

            enviarAudio(professor);
            // One packet must raise the counter to exactly 1 and set the meter to 30.
            AuxiliarTeste.esperar("1 pacote, nível 30", 3000, () -> pacotes.getText().equals("Pacotes recebidos: 1")
                    && vu.getValue() == 30);

            // The speaking indicator needs audio that keeps arriving, so this thread sends a
            // packet every 100 ms. Interrupting it makes sleep throw InterruptedException, which
            // ends the loop; a send failure ends it too.
            Thread fluxo = new Thread(() -> {
                try {
                    while (true) { enviarAudio(professor); Thread.sleep(100); }
                } catch (Exception fim) {}
            });
            fluxo.start();
            // The finally stops and joins the sender before try-with-resources closes the socket
            // it uses, even if a wait below fails.
            try {
                AuxiliarTeste.esperar("professor falando", 3000, () -> falando.getText().contains("PROFESSOR FALANDO"));

                AuxiliarTeste.clicar(btn);
                // Disconnecting must restore the status and re-enable the name and IP fields.
                AuxiliarTeste.esperar("desconectado", 3000, () -> status.getText().equals("● Desconectado")
                        && nome.isEnabled() && ip.isEnabled());

                // reconecta com o áudio ainda chegando: o indicador deve voltar
                AuxiliarTeste.clicar(btn);
                // Passes only if the client receives audio again after reconnecting, since the
                // sender thread is the only source of the indicator.
                AuxiliarTeste.esperar("professor falando de novo", 3000, () -> falando.getText().contains("PROFESSOR FALANDO"));
            } finally {
                fluxo.interrupt();
                fluxo.join();
            }
            AuxiliarTeste.clicar(btn);
            AuxiliarTeste.esperar("desconectado", 3000, () -> status.getText().equals("● Desconectado")
                    && nome.isEnabled() && ip.isEnabled());
        }
    }

    @Test
    public void nomeVazioAvisaENaoConecta() throws Exception {
        ClienteVoz c = abrirJanela("   ");
        AuxiliarTeste.clicar(AuxiliarTeste.campo(c, "btnConectar"));
        // The warning is modal; because clicar posts the click with invokeLater, this thread stays
        // free to find the visible JDialog, check its JOptionPane text and dispose it.
        AuxiliarTeste.esperar("aviso", 3000, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane painel = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    assertEquals("Por favor, insira o seu nome.", painel.getMessage());
                    w.dispose();
                    return true;
                }
            return false;
        });
        // After the dialog closes, the status must still read disconnected.
        assertEquals("● Desconectado", AuxiliarTeste.naEdt(() -> AuxiliarTeste.<JLabel>campo(c, "lblStatus").getText()));
    }
}
