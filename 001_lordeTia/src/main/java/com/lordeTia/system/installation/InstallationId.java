/*
 * Stores a per-installation id in a file named installationId under lordeTia.dataDir and reads it
 * back as bytes, as text or in masked form. init creates the file once, holding a Base64-encoded
 * id. The reading methods return that stored Base64 text without decoding it, and they throw
 * LordeTiaException when the file cannot be read.
 */
package com.lordeTia.system.installation;

import com.lordeTia.context.util.Profile;
import com.lordeTia.service.LordeTiaException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.core.io.DefaultResourceLoader;

public class InstallationId {
	private static final String INSTALLATION_ID_FILENAME = "installationId";
	
	private final File file;

	public InstallationId(File file) {
		this.file = file;
	}
	
	public InstallationId() {
		this(createDefaultFile());
	}
	
	public File getFile() { return file; }

	public byte[] read() {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new LordeTiaException("Failed to read installationId.", e);
		}
	}
	
	public String asString() {
		return new String(read(), StandardCharsets.UTF_8);
	}

	public String obfuscated() {
		String id = asString();
		int length = id.length();
		// Masking keeps 1 character at each end for lengths up to 8 and 3 beyond that. For
		// example, "abcde" becomes "a***e" and a 10-character id becomes "abc****hij", while
		// lengths 0 to 2 are starred completely.
		if (length <= 2) {
			return "*".repeat(length);
		}
		int toKeep = length <= 8 ? 1 : 3;
		int end = Math.max(length - toKeep, toKeep);
		return id.substring(0, toKeep) +
				"*".repeat(end - toKeep) +
				id.substring(end);
	}

	private static File createDefaultFile() {
		try {
			String dataDir = System.getProperty("lordeTia.dataDir");
			File dataDirFile = new DefaultResourceLoader().getResource(dataDir).getFile();
			// Only the directory is created here; the returned file itself need not exist.
			if (!dataDirFile.exists()) {
				FileUtils.forceMkdir(dataDirFile);
			}
			return FileUtils.getFile(dataDirFile, INSTALLATION_ID_FILENAME);
		}
		catch (IOException e) {
			throw new LordeTiaException(e);
		}
	}

	public static void init() {
		try {
			File file = createDefaultFile();
			if (!file.exists()) {
				boolean fileCreated = file.createNewFile();
				// createNewFile returns false when the file appeared after the exists check above.
				if (!fileCreated) {
					throw new LordeTiaException("File " + INSTALLATION_ID_FILENAME + " already exists.");
				}
				String uid;
				if (Profile.containsDev(Profile.getActiveProfiles())) {
					uid = "1424080703524";
				}
				else {
					uid = String.valueOf(UUID.randomUUID());
				}
				FileUtils.writeByteArrayToFile(file, Base64.encodeBase64(uid.getBytes(StandardCharsets.UTF_8)));
			}
		}
		catch (IOException e) {
			throw new LordeTiaException("File " + INSTALLATION_ID_FILENAME + " could not be created.", e);
		}
	}

}
