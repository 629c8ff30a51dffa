/*
 * Contact entry with a photo URI, a name and a list of phone numbers, compared by name and phones
 * together.
 */
package com.obnenor.dialock;

import java.util.ArrayList;

public class User {  //для Адаптера

    String uriPhoto;
    String name;
    ArrayList<String> phones = new ArrayList<>();

    /**
     * The ClearUser receives the same phones list object, so later changes to either one show in
     * both.
     */
    public ClearUser GetClearUser(){
        ClearUser clearUser = new ClearUser();
        clearUser.name = name;
        clearUser.phones = phones;
        return clearUser;
    }

    public String toString(){
        String result = "contact="+name+ " ";

        for(int j=0;j < phones.size();j++){
            result =result +  " " + phones.get(j).toString();
        }
        return result;
    }

    /**
     * True only when both names are non-null and equal and both phone lists are non-null and equal
     * in the same order; two users with null names are never equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if((o != null) && (this.getClass() == o.getClass())) {
            User value = (User) o;
            if (!(name == null || value.name == null || !name.equals(value.name)) &&
                    !(phones == null || value.phones == null || !phones.equals(value.phones)))
                result = true;
        }
        return result;
    }
}
