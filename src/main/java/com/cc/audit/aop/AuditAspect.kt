/*
 * Wraps matching method executions in Brave spans and tags them with the method signature,
 * arguments and return value. A signature matching an exclude entry gets a span that is finished
 * at once, and the method runs untraced. Otherwise the span is started in scope around the call,
 * records any exception, and is finished on every exit path.
 */
package com.cc.audit.aop

import brave.Span
import brave.Tracer
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component @Aspect
class AuditAspect {

	@Autowired
	private lateinit var tracer: Tracer

	/**
	 * Bound from audit.log.exclude and stays null when the property is unset, which turns
	 * exclusion off.
	 */
	@Value("\${audit.log.exclude:#{null}}")
	private var excludePackage: Array<String>? = null

	@Around(value = """
        execution(* com.gdce.**.service.**.**(..))
        || execution(* com.gdce.**.service.imp.**.**(..))
        || execution(* com.gdce.**.mapper.**.**(..))
        || execution(* com.gdce.**.repository.**.**(..))
        || execution(* com.gdce.**.event.**.**(..))
    """)
	fun audit(proceedingJoinPoint: ProceedingJoinPoint): Any? {

		val args = proceedingJoinPoint.args
		val signature = proceedingJoinPoint.signature.toLongString()
		val methodName = proceedingJoinPoint.signature.toShortString()
		// The first matching branch wins, so a signature that contains both the Service and the
		// Mapper forms gets a Service span name.
		lateinit var span: Span

		// Name the span after the layer the intercepted method belongs to
		when {
			(signature.contains("Service") && signature.contains("service")) ->  span = tracer.nextSpan().name("Service: $methodName")
			(signature.contains("Mapper") && signature.contains("mapper")) ->  span = tracer.nextSpan().name("Mapper: $methodName")
			(signature.contains("Repository") && signature.contains("repository")) ->  span = tracer.nextSpan().name("Repository: $methodName")
			(signature.contains("Event")) ->  span = tracer.nextSpan().name("Event: $methodName")
			else -> span = tracer.nextSpan().name(methodName)
		}

		span.tag("signature", signature)

		// Each entry is matched as a plain substring of the long signature, so a partial package
		// name excludes every class under it.
		if (excludePackage != null) {
			excludePackage!!.forEach {
				if (signature.contains(it)) {
					span.tag("Excluded", "true")
					span.tag("Whitelist", it)
					span.finish()
					return proceedingJoinPoint.proceed()
				}
			}
		}

		// Tags are named arg.0, arg.1 and so on in parameter order, and are set before the span
		// starts.
		args.forEachIndexed{ ind, arg -> span.tag("arg.$ind", serializer(arg)) }

		try {
			// Nested intercepted calls create their spans while this one is current, so they
			// become its children; use closes the scope on return or throw.
			tracer.withSpanInScope(span.start()).use {
				val result = proceedingJoinPoint.proceed()
				result?.also { span.tag("return", serializer(result)) }

				return result
			}
		} catch (e: Exception) {
			span.error(e)
			throw e
		} finally {
			// Runs on both the return and the throw path, so each started span is finished exactly
			// once.
			span.finish()
		}

	}

	// Strings are tagged as-is, everything else as JSON with sorted properties, or as text if Jackson can't
	fun serializer(arg: Any?): String {
		val objMapper = ObjectMapper()
		objMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
		// A null argument yields the text null. Other objects become JSON with sorted keys, so
		// fields b=1 and a=2 give {"a":2,"b":1}.
		if (arg is String || arg == null || arg.javaClass.isPrimitive) return arg.toString()
		else return runCatching { objMapper.writeValueAsString(arg) }.getOrElse { arg.toString() }

	}

}
