import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Roda com -Dvozlan.broadcast=127.0.0.1 (pom.xml) e o stand-in de som de stubs/. */
public class ServidorVozTest {

    static ServidorVoz servidor;

    @BeforeClass
    public static void abrirJanela() throws Exception {
        servidor = AuxiliarTeste.naEdt(() -> { ServidorVoz s = new ServidorVoz(); s.setVisible(true); return s; });
    }

    /**
     * Strips the label prefix and parses the rest; any other text makes parseInt throw
     * NumberFormatException, which fails the polling.
     */
    static int pacotesEnviados(JLabel lbl) {
        return Integer.parseInt(lbl.getText().replace("Pacotes enviados: ", ""));
    }

    @Test
    public void transmissaoEnviaPacotesEParaNoSegundoClique() throws Exception {
        JButton btn = AuxiliarTeste.campo(servidor, "btnTransmitir");
        JLabel status = AuxiliarTeste.campo(servidor, "lblStatus");
        JLabel pacotes = AuxiliarTeste.campo(servidor, "lblPackets");
        // The 3 s timeout turns a silent server into SocketTimeoutException rather than a hung
        // test.
        try (DatagramSocket aluno = new DatagramSocket(new InetSocketAddress("127.0.0.1", ServidorVoz.PORTA_AUDIO))) {
            aluno.setSoTimeout(3000);
            AuxiliarTeste.clicar(btn);
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            aluno.receive(p);
            // Each audio packet carries 2048 bytes; the 4096-byte buffer would let a larger packet
            // show its true length.
            assertEquals(2048, p.getLength());
            AuxiliarTeste.esperar("status TRANSMITINDO", 3000, () -> status.getText().contains("TRANSMITINDO"));
            AuxiliarTeste.esperar("contador > 0", 3000, () -> pacotesEnviados(pacotes) > 0);
            // Reading the count once and then waiting for a higher value proves packets keep going
            // out, not just that one was counted.
            int antes = AuxiliarTeste.naEdt(() -> pacotesEnviados(pacotes));
            AuxiliarTeste.esperar("contador sobe", 3000, () -> pacotesEnviados(pacotes) > antes);

            AuxiliarTeste.clicar(btn);
            // Stopping must reset the status to waiting and the counter to 0.
            AuxiliarTeste.esperar("parado", 3000, () -> status.getText().equals("● Aguardando...")
                    && pacotes.getText().equals("Pacotes enviados: 0"));
            aluno.setSoTimeout(300);
            // If the k-th receive times out, depois ends as k (1 if the first times out). Only ten
            // successful receives leave the loop with depois at 11, which fails the assert. Each
            // receive waits at most 300 ms.
            int depois = 0;   // só os que já estavam a caminho; depois nada mais chega
            try {
                while (depois++ < 10) aluno.receive(p);
            } catch (SocketTimeoutException esperado) {}
            assertTrue("pacotes de áudio continuam chegando depois de parar", depois <= 10);
        }
    }

    static void enviarPresenca(String deIp, String nome) throws Exception {
        // Binding the sender to deIp on a free port makes the server see that address as the
        // student's IP; the payload is the bare name.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(deIp, 0))) {
            byte[] msg = nome.getBytes();
            s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"), ServidorVoz.PORTA_PRESENCA));
        }
    }

    @Test
    public void presencaListaSubstituiEExpiraAlunos() throws Exception {
        DefaultListModel<String> lista = AuxiliarTeste.campo(servidor, "modeloLista");
        JLabel alunos = AuxiliarTeste.campo(servidor, "lblAlunos");
        // reenvia até a thread de presença estar escutando
        long limite = System.currentTimeMillis() + 5000;
        // Packets sent before the presence thread listens are lost, so Ana is resent every 200 ms
        // for up to 5 s; the wait after the loop fails if she never appears.
        do {
            enviarPresenca("127.0.0.1", "Ana");
            Thread.sleep(200);
        } while (!AuxiliarTeste.naEdt(() -> lista.contains("🟢 127.0.0.1  (Ana)")) && System.currentTimeMillis() < limite);
        AuxiliarTeste.esperar("Ana na lista", 1000, () -> lista.size() == 1
                && alunos.getText().equals("1 aluno(s) ouvindo"));

        // A second name from the same IP must replace the row rather than add one, so the size
        // stays 1 with Bia in it.
        enviarPresenca("127.0.0.1", "Bia");
        long ultimo = System.currentTimeMillis();
        AuxiliarTeste.esperar("Bia no lugar de Ana", 2000, () -> lista.size() == 1
                && lista.get(0).equals("🟢 127.0.0.1  (Bia)"));

        // Sleeps until 14 s after Bia's last packet, when her entry must still be present.
        Thread.sleep(Math.max(0, ultimo + 14_000 - System.currentTimeMillis()));
        assertEquals(1, (int) AuxiliarTeste.naEdt(lista::size));
        // It must vanish within 7 more seconds. The next assert requires 15 to 21 s since the last
        // packet: 16 200 ms passes, 14 900 ms fails.
        AuxiliarTeste.esperar("Bia expira", 7000, () -> lista.isEmpty()
                && alunos.getText().equals("0 aluno(s) ouvindo"));
        long decorrido = System.currentTimeMillis() - ultimo;
        assertTrue("expirou em " + decorrido + " ms", decorrido >= 15_000 && decorrido <= 21_000);

        // 127.0.0.1 é prefixo de 127.0.0.10: cada IP fica com a sua linha e expira sozinho
        enviarPresenca("127.0.0.10", "Caio");
        AuxiliarTeste.esperar("Caio na lista", 2000, () -> lista.size() == 1);
        enviarPresenca("127.0.0.1", "Ana");
        AuxiliarTeste.esperar("Caio e Ana", 2000, () -> lista.size() == 2
                && alunos.getText().equals("2 aluno(s) ouvindo"));
        // The older entry stays first in the model.
        assertEquals("🟢 127.0.0.10  (Caio)", AuxiliarTeste.naEdt(() -> lista.get(0)));
        // Ana is refreshed every second for up to 22 s while both rows remain. Caio gets no new
        // packets, so his row must be the one that expires and ends the loop.
        limite = System.currentTimeMillis() + 22_000;
        while (AuxiliarTeste.naEdt(lista::size) == 2 && System.currentTimeMillis() < limite) {
            enviarPresenca("127.0.0.1", "Ana");
            Thread.sleep(1000);
        }
        // Joining the whole model checks that exactly Ana's row is left, not merely that the size
        // dropped to 1.
        assertEquals("só Caio expira", "🟢 127.0.0.1  (Ana)",
                AuxiliarTeste.naEdt(() -> String.join(",", Collections.list(lista.elements()))));
    }
}
