// Stand-in for Spring's VelocityEngineUtils, which left Spring in version 5; it merges over Velocity 2.
package org.springframework.ui.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Merges Velocity templates into strings.
 */
public abstract class VelocityEngineUtils {

    /**
     * Merges the template at the given location, read in the given encoding, with the model.
     *
     * @throws org.apache.velocity.exception.VelocityException if the template cannot be found, parsed or merged
     */
    public static String mergeTemplateIntoString(VelocityEngine velocityEngine, String templateLocation,
            String encoding, Map<String, Object> model) {
        StringWriter result = new StringWriter();
        velocityEngine.mergeTemplate(templateLocation, encoding, new VelocityContext(model), result);
        return result.toString();
    }
}
