package com.lordeTia.ws.impl.soap.marshaller;

import com.lordeTia.ws.SncWebServiceException;
import com.lordeTia.ws.requests.AbstractRequest;

import java.util.List;

import javax.xml.transform.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * This marshaller is just a cover for a child marshaller that does the work.
 * All marshalling strategies are handled here so it's the only entry point
 * for other objects needing a marshaller.
 */
@Component("sncMarshaller")
public class SncMarshaller implements Marshaller
{
	/**
	 * Logger is per instance, but the bean is a Spring component, so normally there is one.
	 */
	private final Logger logger = LoggerFactory.getLogger(SncMarshaller.class);

	/**
	 * Spring injects every MarshallingStrategy bean; setStrategies replaces the whole list.
	 */
	@Autowired
	private List<MarshallingStrategy> strategies;

	@Override
	public void marshal(Object graph, Result result)
	{
		// getStrategy never returns null; it throws SncWebServiceException when nothing matches.
		MarshallingStrategy strategy = getStrategy(graph, result);
		strategy.marshal(graph, result);
	}

	/**
	 * Finds the appropriate strategy for marshalling the given object.
	 */
	private MarshallingStrategy getStrategy(Object graph, Result result)
	{
		// Strategies are tried in list order and the first that supports the pair wins, so the
		// order decides which strategy handles an object that several accept.
		for (MarshallingStrategy strategy : strategies)
		{
			if (strategy.supports(graph, result))
			{
				logger.debug("Found marshaling strategy {}.", strategy.getClass());
				return strategy;
			}
		}
		// Both classes are logged because a strategy is chosen by the graph and result
		// combination.
		logger.error("No marshaling strategy {} and {} found.", graph.getClass(), result.getClass());
		throw new SncWebServiceException("No strategy suits incoming object.");
	}

	/**
	 * Checks whether a marshalling should be even attempted.
	 */
	@Override
	public boolean supports(Class<?> aClass)
	{
		// Only requests are supported, no need to throw an exception here
		return ClassUtils.isAssignable(AbstractRequest.class, aClass);
	}

	public List<MarshallingStrategy> getStrategies()
	{
		return strategies;
	}
	public void setStrategies(List<MarshallingStrategy> strategies)
	{
		this.strategies = strategies;
	}
}
