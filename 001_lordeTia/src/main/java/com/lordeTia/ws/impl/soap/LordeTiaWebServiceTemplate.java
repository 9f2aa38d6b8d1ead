/*
 * Extends the Spring-WS template so it marshals a payload into the outgoing SOAP message and
 * unmarshals the reply with an SncUnmarshaller chosen by target class. The message factory is
 * built with a size cap from configuration. The sender is the lazy bean named
 * embeddedHttpMessageSender and the marshaller is the bean named sncMarshaller. All three are set
 * during injection, before marshalSendAndReceive can work.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.SncWebServiceException;
import com.lordeTia.ws.unmarshaller.SncUnmarshaller;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.support.MarshallingUtils;
import org.springframework.ws.transport.WebServiceMessageSender;

@Component
public class LordeTiaWebServiceTemplate extends WebServiceTemplate {

  @Autowired
  private List<SncUnmarshaller<?>> unmarshallers;

  /**
   * Asks for Object.class with no unmarshaller data, so some injected unmarshaller must support
   * Object or the call throws SncWebServiceException.
   */
  public Object marshalSendAndReceive(String uri, Object requestPayload, WebServiceMessageCallback requestCallback) {
    return marshalSendAndReceive(uri, requestPayload, requestCallback, Object.class, null);
  }

  public <T> T marshalSendAndReceive(String uri, final Object requestPayload, final WebServiceMessageCallback requestCallback, final Class<T> classType, final UnmarshallerData unmarshallerData) {
    // The first lambda fills the request and the second reads the response; the unchecked cast
    // relies on the chosen unmarshaller producing a T.
    return (T) sendAndReceive(uri, request -> {
      // With a null payload the message stays as the factory made it, and the request callback is
      // skipped too.
      if (requestPayload != null) {
        Marshaller marshaller = getMarshaller();
        if (marshaller == null) {
          throw new IllegalStateException(
              "No marshaller registered. Check configuration of WebServiceTemplate.");
        }
        MarshallingUtils.marshal(marshaller, requestPayload, request);
        // The callback runs after marshalling, so it sees the filled body and can still alter the
        // message.
        if (requestCallback != null) {
          requestCallback.doWithMessage(request);
        }
      }
    }, response -> {
      // A null target class skips unmarshalling, and the whole call returns null.
      if (classType == null) {
        return null;
      }
      return getUnmarshaller(classType).unmarshal(response, unmarshallerData);
    });
  }

  private <T> SncUnmarshaller<T> getUnmarshaller(Class<T> classType) {
    // The first match in list order wins, so if two unmarshallers support a class, the one
    // injected earlier is used.
    for (SncUnmarshaller unmarshaller : unmarshallers) {
      if (unmarshaller.supports(classType)) {
        logger.debug("Found unmarshalling strategy" + unmarshaller.getClass());
        return unmarshaller;
      }
    }
    logger.error("No unmarshaller for " + classType + " found.");
    throw new SncWebServiceException("No unmarshaller suits incoming object " + classType);
  }

  @Autowired
  public void configureMessageFactory(@Value("${serviceNow.soap.maxResponseSizeInBytes:50000000}") long maxResponseSizeInBytes) {
    final SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
    // Any negative size maps to -1 bytes, e.g. -5 becomes -1, while 0 stays 0; unset, the cap is
    // 50000000 bytes.
    messageFactory.setMaxMessageSize(maxResponseSizeInBytes >= 0 ?
        DataSize.ofBytes(maxResponseSizeInBytes)
        : DataSize.ofBytes(-1L)
    );
    try {
      // Called by hand because this factory is made with new rather than by the container; a
      // failure aborts setup of the template.
      messageFactory.afterPropertiesSet();
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to initialize SOAP message factory.", ex);
    }

    setMessageFactory(messageFactory);
  }

  @Autowired
  @Lazy
  @Qualifier("embeddedHttpMessageSender")
  @Override
  public void setMessageSender(WebServiceMessageSender messageSender) {
    super.setMessageSender(messageSender);
  }

  @Autowired
  @Qualifier("sncMarshaller")
  @Override
  public void setMarshaller(Marshaller marshaller) {
    super.setMarshaller(marshaller);
  }
}
