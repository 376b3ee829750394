package com.atlassian.plugin.spring.scanner.annotation.imports;

/**
 * Stand-in for the spring-scanner annotation that marks a component imported from Jira.
 */
public @interface JiraImport {
}
