/*
 * Sends one synchronization run built from an activity log and, when settings allow, the run's log
 * file as a further record. After the run record is inserted, afterInsertData uploads the log and
 * then lets the base class send the next-run record. The log text is cut short when it is over the
 * configured byte limit, encoded in Base64 and inserted as an AttachmentCreator record. That
 * record's identification points at the run record's sys id.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.dozer.SyncMapper;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.logger.DownloadableLogContent;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.util.lang.ExceptionUtils;

import jakarta.annotation.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends a synchronization run to ServiceNow for the provided activity log entity.
 */
@Service("sncPluginSyncRunProcessor")
class ItemProcessorForSyncRun extends AbstractItemProcessor<ActivityLogEntity> {
	private final Logger logger = LordeTiaMonitor.getLogger();

	private static final String ATTACHMENT_TOPIC = "AttachmentCreator";
	private static final String LOG_CONTENT_TYPE = "text/plain";


	@Autowired
	private MirrorLoggerService mirrorLoggerService;

	@Resource
	private Map<String, String> snowWSObjectsNames;

	@Autowired
	private SncPluginSettings sncPluginSettings;

	@Autowired
	private SncPluginMonitor sncPluginMonitor;

	@Autowired
	private SyncMapper syncMapper;

	@Override
	protected SncPluginTopic getTopic() {
		return SncPluginTopic.SYNCHRONIZATION_RUN;
	}

	@Override
	protected Object getPayload(ActivityLogEntity processedObject) {
		return syncMapper.activityLogToSyncRunDto(processedObject);
	}

	/**
	 * Runs not tied to a synchronization give null, so the base class sends no next-run record for
	 * them.
	 */
	@Override
	protected Long getSyncId(ActivityLogEntity processedObject) {
		return processedObject.getSynchronization() != null ? processedObject.getSynchronization().getEntityId() : null;
	}

	@Override
	protected void afterInsertData(ActivityLogEntity activityLog, String sysId) {
		// The attachment goes first, so an upload error that is thrown also stops the next-run
		// record.
		if (sncPluginSettings.uploadActivityLogs()) {
			uploadAttachment(activityLog, sysId);
		}

		super.afterInsertData(activityLog, sysId);
	}

	@SuppressWarnings("resource")
	private void uploadAttachment(ActivityLogEntity activityLog, String sysId) {
		DownloadableLogContent logContent = mirrorLoggerService.getDownloadableLogContent(activityLog);
		try {
			// A missing content object is an error, while content with no stream is only logged
			// and skipped.
			if (logContent == null) {
				throw new LordeTiaException("Failed to find an activity log. [activityLog_id=" + activityLog.getEntityId());
			}
			if (logContent.getInputStream() == null) {
				logger.info("Not sending activity log (id={}) because it was not found.", activityLog.getEntityId());
				return;
			}

			String log = readLog(logContent);
			String name = logContent.getLogName() + ".log:" + LOG_CONTENT_TYPE;

			// Identification joins the configured integrationPool object name and the run record's
			// sys id with a colon.
			String identification = snowWSObjectsNames.get("integrationPool") + ":" + sysId;

			try {
				insertData(log, ATTACHMENT_TOPIC, name, identification);
			} catch(Exception e) {
				sncPluginMonitor.reportFailedAttachmentUpload();
				// Failures whose messages mention the content length limit are counted and logged
				// but do not stop processing; any other failure is counted and rethrown.
				if (ExceptionUtils.getConcatenatedMessages(e).contains("exceeded max allowed content length")) {
					logger.warn("Failed to upload activity log.", e);
				} else {
					throw new LordeTiaException("Failed to upload activity log.", e);
				}
			}
		} catch (IOException e) {
			logger.warn("Failed to read activity log id = {}. Therefore, cannot upload it to Monitor.", activityLog.getEntityId(), e);
		} finally {
			// The stream is closed here on every path; logContent is null only when the earlier
			// check threw.
			if (logContent != null) {
				IOUtils.closeQuietly(logContent.getInputStream());
			}
		}
	}

	private String readLog(DownloadableLogContent logContent) throws IOException {
		String log;
		// Truncation applies only when a limit is set, since 0 disables it, and the log is larger
		// than that limit; otherwise the whole stream is read unchanged.
		if (logContent.getSize() > sncPluginSettings.activityLogMaxSizeBytes() && sncPluginSettings.activityLogMaxSizeBytes() != 0) {
			CountingInputStreamReader reader = new CountingInputStreamReader(logContent.getInputStream(), StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(reader);

			StringBuilder sb = new StringBuilder(logContent.getSize().intValue());
			String line;
			long appendedBytes = 0;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append('\r').append('\n');
				// Each line counts as its UTF-8 length plus two for CRLF, and reading stops once
				// the total passes the limit. For example, with a limit of 100 and lines of 58
				// bytes, the totals are 60 and then 120, so two lines are kept before the notice.
				appendedBytes += line.getBytes(StandardCharsets.UTF_8).length + 2;
				if (appendedBytes > sncPluginSettings.activityLogMaxSizeBytes()) {
					sb.append("Activity log truncated. See full log in LordeTia user interface. Truncation can be configured in LordeTia via 'serviceNow.sncPlugin.activityLogsUpload.maxSizeBytes' property.\r\n");
					break;
				}
			}
			log = sb.toString();
		} else {
			log = IOUtils.toString(logContent.getInputStream(), StandardCharsets.UTF_8);
		}

		return Base64.encodeBase64String(log.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * InputStreamReader that adds up the characters its reads return, leaving out the
	 * end-of-stream result.
	 */
	public static class CountingInputStreamReader extends InputStreamReader {
		private long bytesRead = 0;

		public CountingInputStreamReader(InputStream in, Charset charset) {
			super(in, charset);
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			if (result != -1) {
				bytesRead++;
			}
			return result;
		}

		@Override
		public int read(char[] cbuf, int offset, int length) throws IOException {
			int result = super.read(cbuf, offset, length);
			if (result != -1) {
				bytesRead += result;
			}
			return result;
		}

		public long getBytesRead() {
			return bytesRead;
		}
	}
}
