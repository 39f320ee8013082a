/*
 * Loads key=value properties from the file at path into the given Properties, closing the reader
 * even when loading fails.
 */
package br.com.prinenex.sigeupweb.common;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Util {

    public static void leArquivoConfiguracao(String path, Properties dados) throws IOException {
        try (Reader reader = new FileReader(path)) {
            dados.load(reader);
        }
    }

}
