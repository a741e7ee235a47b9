package com.selvevo.shared.model;

/**
 * The server refused the session: the user must sign in again.
 */
public class ReloginRequiredException extends Exception {
}
