package com.renlatia.maketones.android.api;

/**
 * Marks the object that hands the API its credentials (the launcher activity); the API keeps it
 * but calls no member of it.
 */
public interface APICredentialsDelegate {
}
