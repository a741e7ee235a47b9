package com.selvevo.shared.model;

/**
 * The server wants a newer version of the app.
 */
public class UpdateRequiredException extends Exception {
}
