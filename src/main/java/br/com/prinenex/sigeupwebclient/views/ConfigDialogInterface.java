/*
 * Holds one shared, mutable Properties table that the signer reads for the PKCS#11 library path.
 */
package br.com.prinenex.sigeupwebclient.views;

import java.util.Properties;

public interface ConfigDialogInterface {

    Properties DADOS = new Properties();

}
