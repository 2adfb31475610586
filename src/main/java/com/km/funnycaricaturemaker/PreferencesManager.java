/*
 * Stores and reads one boolean under the key donotshow in the private pref preferences file.
 */
package com.km.funnycaricaturemaker;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

	public static final String PREF_NAME ="pref";
	
	
	/**
	 * Writes synchronously with commit and returns whether the write succeeded.
	 */
	public static boolean setShowInstructions(Context context,boolean donotshow){
		SharedPreferences sp =  context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("donotshow", donotshow);
		return editor.commit();
	}
	
	/**
	 * Returns the stored flag, or true when it has never been set.
	 */
	public static boolean isShowInstructions(Context context){
		SharedPreferences sp =  context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean("donotshow",true);
	}
	
}
