/*
 * Boots the audit application together with demo beans from the service, mapper, repository and
 * event packages and a span collector, calls those beans, then reads the most recently finished
 * span to check how the audit aspect names and tags each call. The collector is one shared bean,
 * so each test must make its call first and read `last()` right after.
 */
package com.cc.audit

import brave.handler.MutableSpan
import brave.handler.SpanHandler
import brave.propagation.TraceContext
import com.cc.audit.aop.AuditAspect
import com.gdce.demo.event.DemoEvent
import com.gdce.demo.mapper.DemoMapper
import com.gdce.demo.repository.DemoRepository
import com.gdce.demo.service.DemoRunner
import com.gdce.demo.service.DemoService
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.stereotype.Component

/**
 * The exclude list `nothing,skip` is what makes `DemoService.skip` run untagged in the exclusion
 * test, which expects the span's `Whitelist` tag to be `skip`.
 */
@SpringBootTest(
	classes = [AuditLogApplication::class, AuditAspectTest.Spans::class,
		DemoService::class, DemoRunner::class, DemoMapper::class, DemoRepository::class, DemoEvent::class],
	properties = ["audit.log.exclude=nothing,skip"],
)
class AuditAspectTest {

	/** Collects the spans that the tracer finishes. */
	@Component
	class Spans : SpanHandler() {
		/**
		 * Spans from every test pile up here and are never cleared, so tests only read the tail.
		 */
		val finished = mutableListOf<MutableSpan>()
		/**
		 * `add` on a list always returns true, so every span is kept for any later handlers.
		 */
		override fun end(context: TraceContext, span: MutableSpan, cause: Cause) = finished.add(span)
	}

	/**
	 * `y` is declared before `x`, so the expected JSON proves that properties are sorted by name
	 * and not by declaration order.
	 */
	class Point(val y: Int, val x: String)

	@Autowired lateinit var spans: Spans
	@Autowired lateinit var service: DemoService
	@Autowired lateinit var runner: DemoRunner
	@Autowired lateinit var mapper: DemoMapper
	@Autowired lateinit var repository: DemoRepository
	@Autowired lateinit var event: DemoEvent

	/**
	 * Throws if no span has finished yet.
	 */
	fun last() = spans.finished.last()

	@Test
	fun `a service call is traced with its signature, arguments and result`() {
		assertEquals("hello ann x2", service.greet("ann", 2))
		val span = last()
		assertEquals("Service: DemoService.greet(..)", span.name())
		// This is the signature in Java reflection form, with fully qualified types, so Kotlin
		// `Int` appears as `int`.
		assertEquals("public java.lang.String com.gdce.demo.service.DemoService.greet(java.lang.String,int)", span.tag("signature"))
		assertEquals("ann", span.tag("arg.0"))
		assertEquals("2", span.tag("arg.1"))
		assertEquals("hello ann x2", span.tag("return"))
		// A null argument and a `LocalDate` both come back unchanged through the advised call.
		assertNull(runner.run(null))
		assertEquals(LocalDate.EPOCH, runner.run(LocalDate.EPOCH))
	}

	@Test
	fun `mapper, repository and event calls are named after their layer and return primitives`() {
		assertEquals(7, mapper.count(7))
		assertEquals("Mapper: DemoMapper.count(..)", last().name())
		repository.count(1)
		assertEquals("Repository: DemoRepository.count(..)", last().name())
		event.count(1)
		assertEquals("Event: DemoEvent.count(..)", last().name())
	}

	@Test
	fun `an excluded call runs untagged`() {
		assertEquals("ran ann", service.skip("ann"))
		val span = last()
		assertEquals("true", span.tag("Excluded"))
		assertEquals("skip", span.tag("Whitelist"))
		assertNull(span.tag("arg.0"))
	}

	@Test
	fun `a failing call throws to its caller and its span holds the error`() {
		// `assertThrows` hands back the thrown instance, so the equality check shows the span
		// records the original exception and not a wrapper.
		val e = assertThrows<IllegalStateException> { service.fail() }
		assertEquals(e, last().error())
	}

	@Test
	fun `the serializer writes an object as JSON with sorted properties`() {
		// The aspect is built directly, so the serializer needs no Spring context.
		assertEquals("""{"x":"a","y":1}""", AuditAspect().serializer(Point(1, "a")))
	}
}
