/*
 * Sends one entity to the remote integration pool and, when the entity belongs to a scheduled
 * synchronization, follows it with a second record carrying that synchronization's next start
 * time. process turns the subclass payload into JSON and passes it, labelled with the subclass
 * topic, to insertData. insertData builds an inbound NEW record and returns the sys id that
 * sncService gives back, which afterInsertData then receives. Subclasses supply the topic, payload
 * and sync id, and may extend afterInsertData.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.dao.NextFireTimeViewDao;
import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.synchronization.NextFireTimeViewEntity;
import com.lordeTia.dto.IntegrationPoolDto;
import com.lordeTia.dto.IntegrationPoolState;
import com.lordeTia.dto.IntegrationPoolType;
import com.lordeTia.util.JsonConverter;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;
import com.lordeTia.ws.SncService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

abstract class AbstractItemProcessor<T extends CommonEntity> implements ItemProcessor<T> {
	private static final Logger logger = LordeTiaMonitor.getLogger();

	@Value("${serviceNow.task.agent.prefix}")
	protected String agentPrefix;

	@Value("${serviceNow.task.agent.name}")
	protected String agentName;

	@Autowired
	private SncService sncService;

	@Autowired
	private NextFireTimeViewDao nextFireTimeViewDao;

	@Autowired
	protected JsonConverter jsonConverter;

	@Autowired
	private TransactionalCallbackExecutor transactionalCallbackExecutor;

	/**
	 * NEVER makes Spring throw if a transaction is already active, so the remote inserts run
	 * outside any database transaction; the one database read opens its own read-only transaction
	 * through transactionalCallbackExecutor.
	 */
	@Transactional(propagation = Propagation.NEVER)
	@Override
	public void process(T processedObject) {
		logger.info("Processing {} id={}.", getTopic().getLabel(), processedObject.getEntityId());
		String sysId = insertData(jsonConverter.convertToJson(getPayload(processedObject)), getTopic().getLabel());
		afterInsertData(processedObject, sysId);
		logger.info("Finished processing {} id={}.", getTopic().getLabel(), processedObject.getEntityId());
	}

	protected abstract SncPluginTopic getTopic();

	protected abstract Object getPayload(T processedObject);

	/**
	 * Short form that leaves description and identification null; it is used for both the main
	 * payload and the next-run record.
	 */
	protected String insertData(String message, String name) {
		return insertData(message, name, null, null);
	}

	protected String insertData(String message, String name, String description, String identification) {
		final IntegrationPoolDto integrationPoolDto = new IntegrationPoolDto();
		// The integrated system is the prefix and the name joined with no separator.
		integrationPoolDto.setIntegratedSystem(agentPrefix + agentName);
		integrationPoolDto.setName(name);
		integrationPoolDto.setDirection(IntegrationPoolType.IN);
		integrationPoolDto.setState(IntegrationPoolState.NEW);
		integrationPoolDto.setMessage(message);
		integrationPoolDto.setDescription(description);
		integrationPoolDto.setIdentification(identification);

		// The returned sys id is what process hands on to afterInsertData.
		return sncService.insertToIntegrationPool(integrationPoolDto.asMap());
	}

	protected abstract Long getSyncId(T processedObject);

	/**
	 * A null sync id means the entity has no synchronization, so nothing more is sent; the same
	 * happens when the view has no row for the id, meaning no next fire time is scheduled.
	 */
	protected void afterInsertData(T processedObject, String sysId) {
		Long syncId = getSyncId(processedObject);
		if (syncId == null) {
			return;
		}

		NextFireTimeViewEntity nextFireTimeViewEntity = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> nextFireTimeViewDao.findBySyncId(syncId));

		if (nextFireTimeViewEntity == null) {
			logger.info("Not uploading next fire time for synchronization id={}. It is not scheduled.", syncId);
			return;
		}

		SynchronizationNextRunDto nextRunDto = new SynchronizationNextRunDto(syncId, nextFireTimeViewEntity.getNextStart());
		// The next-run record is labelled SYNCHRONIZATION_NEXT_RUN rather than with the
		// processor's own topic, and its sys id is not used.
		insertData(jsonConverter.convertToJson(nextRunDto), SncPluginTopic.SYNCHRONIZATION_NEXT_RUN.getLabel());
	}

	@Override
	public boolean supports(SncPluginTopic topic) {
		return getTopic() == topic;
	}


	public void setSncService(SncService sncService) {
		this.sncService = sncService;
	}

	public void setNextFireTimeViewDao(NextFireTimeViewDao nextFireTimeViewDao) {
		this.nextFireTimeViewDao = nextFireTimeViewDao;
	}

	public void setAgentPrefix(String agentPrefix) {
		this.agentPrefix = agentPrefix;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public void setTransactionalCallbackExecutor(TransactionalCallbackExecutor transactionalCallbackExecutor) {
		this.transactionalCallbackExecutor = transactionalCallbackExecutor;
	}
}
