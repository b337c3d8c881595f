package com.garsavex.gpcpkit;

import android.util.Log;

/**
 * Classe qui contrôle les logs du GPCPKit.
 */
public class GPCPLogs {

    public enum LogLevel {
        NONE,
        LOW,
        MEDIUM,
        HIGH,
    }

    /**
     * MEDIUM by default, so LOW and MEDIUM messages are printed and HIGH messages are not.
     */
    private LogLevel level = LogLevel.MEDIUM;

    private static GPCPLogs logger = new GPCPLogs();

    /**
     * Définir le niveau de logs
     *
     * @param level niveau maximal des messages affichés
     */
    public static void setLevel(LogLevel level) {
        logger.level = level;
    }

    /**
     * Affiche le message si son niveau est actif
     * @param message message à afficher
     * @param msg_level niveau du message (LOW si null)
     */
    static void log(String message, LogLevel msg_level) {
        if (msg_level == null) { msg_level = LogLevel.LOW; }
        if (msg_level == LogLevel.NONE || logger.level == LogLevel.NONE) { return; }

        // A lower ordinal means a more important message, which prints only at or below the set
        // level; e.g. with LOW set, MEDIUM messages are hidden.
        if (msg_level.ordinal() > logger.level.ordinal()) {
            return;
        }
        Log.i("GPCPKit", message);
    }

    /**
     * Affiche le message au niveau LOW
     *
     * @param message message à afficher
     */
    static void log(String message) {
        log(message, LogLevel.LOW);
    }

}
