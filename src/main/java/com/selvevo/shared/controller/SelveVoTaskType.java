package com.selvevo.shared.controller;

/**
 * Marks the task enums that a launcher's requestTask takes as its first parameter.
 */
public interface SelveVoTaskType {
}
