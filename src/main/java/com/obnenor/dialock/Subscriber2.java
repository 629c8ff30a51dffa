package com.obnenor.dialock;

public class Subscriber2 {   // for getting  from server
    public String phone;
    public boolean is_open; //- исеем в виду что к вам подключиться могут ( они не в черном списке )
    public String local_ip;
    public String local_port;
    public String global_ip;
    public String global_port;
    public int appVersion; // версия билда приложения
    public String os; // операционная система

    @Override
    public String toString() {
        // For logs only. Same layout as Subscriber, with os added at the end; a null prints as
        // "null".
        return "sub-r ph=" + phone + " loc=" + local_ip + ":" + local_port +
                " glb=" + global_ip + ":" + global_port +
                " open:" + is_open +
                "appVers:" + appVersion + " os: " + os;
    }
}
