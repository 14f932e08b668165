/*
 * Repository-layer bean whose `count` returns its argument unchanged.
 */
package com.gdce.demo.repository

import org.springframework.stereotype.Component

@Component
class DemoRepository {
	fun count(id: Int) = id
}
