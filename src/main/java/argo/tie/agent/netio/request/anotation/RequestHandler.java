/*
 * Runtime-retained marker whose string value can be read reflectively to label request handlers.
 */
package argo.tie.agent.netio.request.anotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention (RetentionPolicy.RUNTIME)
public @interface RequestHandler {
	String value () default "";
}
