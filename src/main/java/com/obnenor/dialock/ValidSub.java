package com.obnenor.dialock;

public class ValidSub {     //best array index
        public int indexFind = -1; // не по номеру а индекс // найдено если найдено то не заполнено
        public String phone = "";
        public int statusOnline = -1;    // any if statusOnline != -1, last gettet from server
        public String  valid_ip = "";
        public String  valid_port ="";
        public int versionBuild= -1;

        /**
         * The text "null", not empty, fills phone, valid_ip and valid_port. The -1 values mark
         * indexFind, statusOnline and versionBuild as not yet set.
         */
        public ValidSub()
        {
            indexFind = -1; // не по номеру а индекс // найдено если найдено то не заполнено
            phone = "null";
            statusOnline = -1;    // any if statusOnline != -1, last gettet from server
            valid_ip = "null";
            valid_port ="null";
            versionBuild= -1;
        }
    @Override
    public String toString() {
        return  " indexFind = "+ indexFind  +
                " phone = "+ phone  +
                " statusOnline = "+  statusOnline  +
                " validAddress = "+  valid_ip   + ":" + valid_port +
                " versionBuild = "+  versionBuild  ;
    }
    }
