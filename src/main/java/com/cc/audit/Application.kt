package com.cc.audit

import org.springframework.boot.SpringApplication

/**
 * Main entry point for the Audit Log Application
 */
fun main(args: Array<String>) {
	// Spreads args so Spring Boot receives each command-line argument separately.
	SpringApplication.run(AuditLogApplication::class.java, *args)
}
