/*
 * A phone book owned by one id, listing users whose phones can be counted and printed.
 */
package com.obnenor.dialock;

import java.util.ArrayList;

public class MyBook {
    String id;
    ArrayList<User> users;

    public MyBook(String myId) {
        id = myId;
        users = new ArrayList<>();
    }

    public int size() {
        return users.size();
    }

    /**
     * Adds up the phone count of every user. For example, users with 3 and 1 phones give 4, while
     * size() gives 2.
     */
    public int allPhones() {
        int summ = 0;
        for (int i = 0; i < users.size(); i++) {
            summ = summ + users.get(i).phones.size();
        }
        return summ;
    }

    @Override
    public String toString() {
        String S = "";

        // For that book this gives "=> MyBook : size 2/4: " followed by the id, " myContacts:" and
        // the users list.
        S = "=> MyBook : size " + size() + "/" + allPhones() + ": " + id + " myContacts:";
        S = S + users.toString();

        return S;
    }

}
