package com.gdce.demo.service

import java.time.LocalDate
import org.springframework.stereotype.Service

/** An audited application's service, as the tests call it. */
@Service
class DemoService {
	fun greet(name: String, times: Int) = "hello $name x$times"
	fun skip(name: String) = "ran $name"
	fun fail(): String = throw IllegalStateException("boom")
}

@Service
class DemoRunner {
	fun run(day: LocalDate?) = day
}
