/*
 * Wraps one Android SpeechRecognizer at a time and forwards its partial text, final text or error
 * to an Ears callback. start calls stop first, so any earlier recognizer is cancelled and
 * destroyed before a new one is created. The listener also calls stop before it reports a final
 * result or an error, so sr is already null when heard or failed runs. Of the recognizer's events,
 * only partial results, results and errors reach the Ears.
 */
package com.garritec.hud

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** Speech to text through Android's SpeechRecognizer; one listening at a time. */
class Hear(private val ctx: Context) {

    /**
     * Callbacks for one listening: hearing may come several times with the partial text so far,
     * and heard or failed ends it.
     */
    interface Ears {
        fun hearing(partial: String)
        fun heard(text: String)
        fun failed(reason: String)
    }

    /**
     * The recognizer of the current listening, or null while nothing listens.
     */
    private var sr: SpeechRecognizer? = null

    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    fun start(lang: String, ears: Ears) {
        // Keeps to one listening: the previous recognizer is torn down before the next is made.
        stop()
        val r = SpeechRecognizer.createSpeechRecognizer(ctx)
        sr = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(b: Bundle?) { first(b)?.let { ears.hearing(it) } }
            // Because stop runs first, heard may start a new listening without it being destroyed
            // afterwards. A result bundle with no text still calls heard, with an empty string.
            override fun onResults(b: Bundle?) { stop(); ears.heard(first(b) ?: "") }
            override fun onError(e: Int) { stop(); ears.failed(why(e)) }
            override fun onReadyForSpeech(b: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(db: Float) {}
            override fun onBufferReceived(buf: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(type: Int, b: Bundle?) {}
        })
        // Asking for partial results is what makes onPartialResults fire while the user speaks;
        // lang is passed through unchanged as the recognizer's language.
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    /**
     * Does nothing when no recognizer is held; otherwise it cancels the listening and destroys the
     * recognizer, which is why start creates a fresh one each time.
     */
    fun stop() {
        sr?.let { it.cancel(); it.destroy() }
        sr = null
    }

    /**
     * The recognizer's top candidate; null when the bundle or its result list is missing or empty.
     */
    private fun first(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    /**
     * Pairs of related codes share one message; any other code gets a generic message with the
     * number appended.
     */
    private fun why(e: Int) = when (e) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "말을 알아듣지 못했습니다"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_AUDIO -> "마이크를 쓸 수 없습니다"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "음성 인식에 연결하지 못했습니다"
        else -> "음성 인식이 멈췄습니다 ($e)"
    }
}
