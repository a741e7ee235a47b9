package com.selvevo.shared.model.ModletApXml;

/**
 * Root AP network information response
 */
public class ModletApApResponse {
}
