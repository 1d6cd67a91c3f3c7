/*
 * Declares one no-argument callback, onAnswerSubmitted, that an implementer supplies to react once
 * an answer has been submitted.
 */
package com.obnomex.schoolediary.Interfaces;

public interface PollEventHelper {

    void onAnswerSubmitted();
}
