package fr.brisalor.autocontrole.models;

/**
 * One failed control. The line counts from 1, and 0 stands for the whole message.
 */
public record Anomaly(int line, String rubrique, String control, String message) {
}
