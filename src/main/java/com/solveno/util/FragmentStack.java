/*
 * Keeps an ordered list of fragment names in which each name appears at most once; pushing a name
 * that is already present moves it to the top. lastEntryName records the most recent push and is
 * not changed by pop.
 */
package com.solveno.util;

import java.util.ArrayList;

public class FragmentStack {
    private ArrayList<String> listName = new ArrayList<String>();
    private String TAG = "FragmentStack__" + "Log";
    private String lastEntryName = "";

    public int getStackLength() {
        return listName.size();
    }

    public String  getLastEntryName() {
        return lastEntryName;
    }
    public void push(String fragment) {
        Log.d(TAG,"Pushing: "+fragment);
        int index = listName.indexOf(fragment);
        Log.d(TAG,"previous added index : "+index);
        if(index > -1) { // i.e. an entry with the same name was already added
            listName.remove(index); // remove the earlier entry from the list
        }
        listName.add(fragment);
        lastEntryName = fragment;
        Log.d(TAG,"TotalList: "+listName.toString());
    }

    /**
     * If A, B and C are pushed, pop removes C, sees that it matches lastEntryName, and recurses to
     * remove and return B. The next pop returns A, since lastEntryName is still C. An empty list
     * returns null.
     */
    public String pop() {
        String fname;
        if(listName.size()==0){
            fname = null;
        }else {
            fname = listName.get(listName.size() - 1);
            listName.remove(listName.size() - 1);
            Log.d(TAG, "Poping: "+fname);
            if(fname.equals(lastEntryName)){
                fname = pop();
            }else {
                Log.d(TAG, "TotalList: " + listName.toString());
            }
        }
        return fname;
    }
}
