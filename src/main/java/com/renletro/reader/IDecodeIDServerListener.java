package com.renletro.reader;

/**
 * Told which decoding server a read is about to use; the readers call the 3-argument form before
 * every attempt, attempt counting from 1 on each server.
 */
public interface IDecodeIDServerListener {
    void getThisServer(String ip, int port);

    void getThisServer(String ip, int port, int attempt);
}
