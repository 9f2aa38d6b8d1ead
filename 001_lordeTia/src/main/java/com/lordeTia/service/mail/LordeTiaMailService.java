package com.lordeTia.service.mail;

public interface LordeTiaMailService {
    /**
     * Sends an email defined by LordeTiaEmail object representation.
     */
    void send(LordeTiaEmail email);
}
