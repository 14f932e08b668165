/*
 * Mapper-layer bean whose `count` returns its argument unchanged.
 */
package com.gdce.demo.mapper

import org.springframework.stereotype.Component

@Component
class DemoMapper {
	fun count(id: Int) = id
}
