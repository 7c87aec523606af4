/*
 * Wraps the app's default SharedPreferences with one Editor that is created in the constructor and
 * reused by every save, and each save commits synchronously. setPremium, saveString and getString
 * swallow exceptions, while saveInt lets them propagate.
 */
package com.brinodex.polarh10ecganalysis.Subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    private final SharedPreferences preferences ;
    private final SharedPreferences.Editor editor ;

    public Prefs(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    private void commit(){
        // commit() writes to disk before it returns, but its boolean result is ignored, so a
        // failed write goes unreported.
        editor.commit();
    }

    public void setPremium(int n){

        try{
            editor.putInt("Premium",n);
            commit();
        }
        catch (Exception e){
        }

    }

    public String getString(String key,String default_value){
        // Returned as is when getString throws, for example when the key holds a non-string value.
        String value="";
        try{
            value=preferences.getString(key,default_value);
        }
        catch (Exception ee){
        }

        return value;
    }

    public void saveInt(String key, int valor){
        editor.putInt(key,valor);
        commit();
    }

    public void saveString(String key, String value){
        try{
            editor.putString(key,value);
            commit();
        }

        catch (Exception rr){
        }

    }
}
