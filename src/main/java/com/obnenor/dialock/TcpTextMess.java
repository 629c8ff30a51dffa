package com.obnenor.dialock;

/**
 * All fields start null, unlike TcpMessageMess whose fields start empty.
 */
public class TcpTextMess {   // сообщение для отправки
    public String to; // все клиенты  - must be "*"
    public String from;  //номер аждного направлен
    public String message;

}
