package com.obnenor.dialock;

/**
 * Fields start empty, so an unset one is "" rather than null.
 */
public class TcpMessageMess {   // сообщение для отправки
    public String from= "";  //номер аждного направлен
    public String to = ""; // все клиенты  - must be "*"
    public String command = "";
    public String message = "";
}
