package com.atlassian.plugin.spring.scanner.annotation.export;

/**
 * Stand-in for the spring-scanner annotation that exports a component as an OSGi service.
 */
public @interface ExportAsService {
}
