package fr.belmerix.gind.rio.dw.resources.chat;

import fr.belmerix.gind.gov.ai.chatbot.client.AIChatbotClient;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.system_gov.SystemGov;

import jakarta.ws.rs.ServiceUnavailableException;

import org.json.JSONObject;

/**
 * Speech-to-text of the chat voice recordings of a (collaboration name, knowledge space name) project.<br>
 * <br>
 * The recording is checked (not empty, an audio or video type, 25 MB at most) and the AI context of the project is
 * resolved through the system governance. No operation of the AI chatbot service takes audio (its queries take text
 * or pictures), and no speech-to-text engine is part of this build: a valid recording is answered with a 503, never
 * with a made-up text.
 */
public class ChatTranscriber {

	/** Max audio size : 25MB; the resource reads one byte more to tell a longer body. */
	public static final int MAX_AUDIO_SIZE = 25 * 1024 * 1024;

	private final SystemGov systemClient;

	public ChatTranscriber(SystemGov systemClient) {
		this.systemClient = systemClient;
	}

	/**
	 * The text spoken in a recording. The MIME type defaults to audio/webm (the browser recordings) when missing or
	 * generic; its parameters are dropped.
	 */
	public JSONObject transcribe(String collaborationName, String knowledgeSpaceName, byte[] audio, String mime,
			String language) throws Exception {
		if (audio == null || audio.length == 0) {
			throw new IllegalArgumentException("Empty recording");
		}
		// 25 * 1024 * 1024 = 26,214,400 bytes; a recording of exactly that size passes.
		if (audio.length > MAX_AUDIO_SIZE) {
			throw new IllegalArgumentException("Recording too big (more than " + (MAX_AUDIO_SIZE / (1024 * 1024)) + " MB)");
		}
		// Parameters and case are dropped, so "Audio/Ogg; codecs=opus" becomes "audio/ogg";
		// octet-stream with parameters also falls back to audio/webm.
		String type = mime == null || mime.isBlank() || mime.startsWith("application/octet-stream") ? "audio/webm"
				: mime.split(";")[0].trim().toLowerCase();
		// Video types pass as well as audio types.
		if (!type.startsWith("audio/") && !type.startsWith("video/")) {
			throw new IllegalArgumentException("Not a recording: " + type);
		}
		// The project context is resolved first, so an unknown project fails with that error
		// rather than the 503.
		GJaxbContext context = AIChatbotClient.createContextFromUserProject(collaborationName, knowledgeSpaceName, systemClient);
		// This always throws; the method never returns a transcription.
		throw new ServiceUnavailableException("No speech-to-text engine is available for " + context.getSelectedAiChatBot()
				+ " (" + type + ", " + audio.length + " bytes" + (language == null || language.isBlank() ? "" : ", " + language) + ")");
	}
}
