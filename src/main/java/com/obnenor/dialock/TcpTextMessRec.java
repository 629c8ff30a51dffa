package com.obnenor.dialock;

public class TcpTextMessRec {
    public String from;  //номер аждного направлен
    public String time = "";
    public String message;

    @Override
    public String toString() { /// для печати в сообщении
        // time defaults to empty; a null from or message prints as "null".
        return "\nMessage from: " + from +" time: " +  time + "\n message: " + message;
    }
}
