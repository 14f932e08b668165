/*
 * Event-layer bean whose `count` returns its argument unchanged.
 */
package com.gdce.demo.event

import org.springframework.stereotype.Component

@Component
class DemoEvent {
	fun count(id: Int) = id
}
