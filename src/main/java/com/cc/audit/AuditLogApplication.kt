/*
 * Bootstraps Spring Boot auto-configuration and component scanning for the application.
 */
package com.cc.audit

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class AuditLogApplication
