package br.ufc.great.termsandconditionslib.utils;

import java.io.Serializable;

/**
 * Runnable for Background works
 */
public abstract class ModuleRunnable implements  Runnable, Serializable {
}
