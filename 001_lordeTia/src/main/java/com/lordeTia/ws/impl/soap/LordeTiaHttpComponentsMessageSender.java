/*
 * Sends Spring-WS SOAP messages over an Apache HttpClient. afterPropertiesSet takes the client and
 * a credentials-bound context factory from one runtime. Each createConnection builds an HTTP POST
 * to the URI and copies headers from the request held by RequestCapture. It then wraps client,
 * POST, context and the response character replacement in a LordeTiaHttpComponentsConnection.
 * afterPropertiesSet must run before createConnection, and destroy closes the client the
 * connections use.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.captures.RequestCapture;
import com.lordeTia.ws.httpclient.HttpContextFactory;
import com.lordeTia.ws.httpclient.LordeTiaHttpComponentsConnection;
import com.lordeTia.ws.httpclient.init.HttpClientProvider;
import com.lordeTia.ws.httpclient.init.HttpClientRuntime;
import com.lordeTia.ws.httpclient.init.HttpContextFactoryProvider;
import com.lordeTia.ws.requests.AbstractRequest;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.AbstractHttpWebServiceMessageSender;

/**
 * Registered under the name that LordeTiaWebServiceTemplate.setMessageSender qualifies on, so
 * that template sends through this class. Made on first use, as its HTTP client takes the
 * ServiceNow user that a new installation gets in the wizard.
 */
@Lazy
@Component(value = "embeddedHttpMessageSender")
public class LordeTiaHttpComponentsMessageSender extends AbstractHttpWebServiceMessageSender
                                                   implements InitializingBean, DisposableBean {

  @Autowired
  private HttpClientProvider        httpClientProvider;
  @Autowired
  private HttpContextFactoryProvider httpContextFactoryProvider;

  /**
   * Set only in afterPropertiesSet and null until then, so createConnection and destroy depend on
   * initialization having run.
   */
  private CloseableHttpClient httpClient;
  private HttpContextFactory  httpContextFactory;

  @Autowired
  private ResponseBodyCharReplacement responseBodyCharReplacement;

  @Autowired
  private RequestCapture requestCapture;

  public CloseableHttpClient getHttpClient() {
    return httpClient;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // One runtime supplies both the client and its credentials provider, so the context factory is
    // built on the same credentials the client uses.
    HttpClientRuntime httpClientRuntime = httpClientProvider.getInstance();

    httpClient = httpClientRuntime.getHttpClient();
    httpContextFactory = httpContextFactoryProvider.getInstance(httpClientRuntime.getCredentialsProvider());
  }

  @Override
  public WebServiceConnection createConnection(URI uri) throws IOException {
    HttpPost httpPost = new HttpPost(uri);
    // The gzip header goes on before the captured headers, and addHeader appends, so a captured
    // Accept-Encoding is added alongside it rather than replacing it.
    if (isAcceptGzipEncoding()) {
      httpPost.addHeader("Accept-Encoding", "gzip");
    }

    // Add headers from the captured request object.
    addHeaders(requestCapture.get(), httpPost);

    // The context is made per URI; it is null when no factory was set, and the connection then
    // receives that null.
    HttpContext httpContext = createContext(uri);

    return new LordeTiaHttpComponentsConnection(getHttpClient(), httpPost, httpContext, responseBodyCharReplacement);
  }

  protected HttpContext createContext(URI uri) {
    if (httpContextFactory == null) {
      return null;
    }
    return httpContextFactory.create(uri);
  }

  @Override
  public void destroy() throws Exception {
    // Closes the shared client, so no connection from this sender can send after this.
    httpClient.close();
  }

  private void addHeaders(AbstractRequest request, HttpPost httpPost) {
    // A missing captured request is only logged; the POST still goes out, carrying at most the
    // gzip header.
    if (request == null) {
      logger.warn("No request found. Cannot set headers.");
      return;
    }

    if (!request.getHeaders().isEmpty()) {
      // Each value of a multi-valued header becomes its own header, e.g. key X with values a and b
      // adds two X headers in list order.
      for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
        for (String value : entry.getValue()) {
          httpPost.addHeader(entry.getKey(), value);
        }
      }
    }
  }
}
