import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/** Acesso às janelas como main() as monta: campos por reflexão, cliques e esperas no EDT. */
class AuxiliarTeste {

    static <T> T naEdt(Callable<T> acao) throws Exception {
        AtomicReference<T> valor = new AtomicReference<>();
        AtomicReference<Exception> erro = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { valor.set(acao.call()); } catch (Exception e) { erro.set(e); }
        });
        if (erro.get() != null) throw erro.get();
        return valor.get();
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object janela, String nome) throws Exception {
        Field f = janela.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (T) f.get(janela);
    }

    /** Clica fora do invokeAndWait, para que um diálogo modal não prenda o teste. */
    static void clicar(AbstractButton botao) {
        SwingUtilities.invokeLater(botao::doClick);
    }

    static void esperar(String oQue, long ms, Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + ms;
        while (!naEdt(condicao)) {
            if (System.currentTimeMillis() > limite) fail("não aconteceu em " + ms + " ms: " + oQue);
            Thread.sleep(50);
        }
    }
}
