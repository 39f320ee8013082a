/*
 * Starts the server, then registers a JVM shutdown hook that calls Server.stop.
 */
package br.com.prinenex.sigeupwebclient;

import br.com.prinenex.sigeupwebclient.server.Server;

public class Main {

    public static void main(String[] args) {
        Server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(Server::stop));
    }

}
