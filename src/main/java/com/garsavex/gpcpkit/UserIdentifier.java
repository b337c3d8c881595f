/*
 * Supplies a user id that is cached in a static field after the first lookup. It uses the
 * telephony device id when READ_PHONE_STATE is granted, and otherwise a random "gp"-prefixed id
 * kept in private shared preferences so later runs reuse it.
 */
package com.garsavex.gpcpkit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.util.Random;

class UserIdentifier {
    /**
     * Holds a-z at indexes 0-25, A-Z at 26-51 and 0-9 at 52-61, refilled on each generation.
     */
    private static char alphabet[] = new char[62];
    private static String userId;

    private static String generateUserId(){
        for (int i = 0; i < 26; i++){
            alphabet[i] = (char)('a' + i );
            alphabet[i + 26] = (char)('A' + i );
        }
        for (int i = 0; i < 10; i++){
            alphabet[i + 52] = (char)('0' + i);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("gp");
        Random random = new Random();
        // Thirty-two draws from 62 symbols give a 34-character id, "gp" plus 32 letters or digits.
        for (int i = 0; i < 32; i++){
            builder.append(alphabet[random.nextInt(alphabet.length)]);
        }
        return  builder.toString();
    }

    public static String getUserId(Context context){
        if (userId != null) {
            return userId;
        } else if ( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId may return null, which sends the check below to the preferences
            // fallback.
            userId = telephonyManager.getDeviceId();
        }
        if (userId != null) {
            return userId;
        } else {
            // No device id available: fall back to a generated id kept in preferences
            loadOrCreateUserId(context);
            return userId;
        }
    }

    private static void loadOrCreateUserId(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserIdentifierFile", Context.MODE_PRIVATE);
        if (!sharedPreferences.contains("UserId")){
            userId = generateUserId();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UserId", userId);
            // commit writes synchronously, so a new process reads this id instead of generating
            // another.
            editor.commit();
        } else {
            userId = sharedPreferences.getString("UserId", "errorLoadingPrefFile");
        }
    }

}
