package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Data class containing parameters needed for breakpoint instrumentation.
 * 
 * All names are String, all collections are List<String>.
 */
data class AgentBreakpointInstrumentationCall(
    val targetClassInternalName: String,
    val targetMethodName: String,
    val targetLine: Int,
    val fragmentClassName: String,
    val fragmentEntryMethodName: String,
    val fragmentMethodDescriptor: String,
    val parameterNames: List<String>
) {
    /**
     * Extract instrumentation ID from the trailing digits of the fragment class name.
     */
    val instrumentationId: Int?
        get() = fragmentClassName.takeLastWhile { it.isDigit() }.toIntOrNull()
    
    /**
     * Convert to List<String> for serialization.
     */
    fun asStringList(): List<String> = listOf(
        targetClassInternalName,
        targetMethodName,
        targetLine.toString(),
        fragmentClassName,
        fragmentEntryMethodName,
        fragmentMethodDescriptor
    ) + parameterNames
    
    /**
     * FIXED_FIELD_COUNT must change together with both asStringList and fromStringList when a
     * field is added.
     */
    companion object {
        // Number of fixed fields before parameter names
        private const val FIXED_FIELD_COUNT = 6
        
        /**
         * Parse from List<String> (deserialization).
         * This is the inverse of asStringList().
         * 
         * @return null if parsing fails or format is invalid
         */
        fun fromStringList(values: List<String>): AgentBreakpointInstrumentationCall? {
            // Fewer than six entries cannot fill the fixed fields; exactly six yields an empty
            // parameterNames list.
            if (values.size < FIXED_FIELD_COUNT) return null
            
            // A non-numeric line entry rejects the whole record instead of guessing a default
            // line.
            val targetLine = values[2].toIntOrNull() ?: return null
            
            // Indices 0 to 5 must match the order written by asStringList, or fields would
            // silently swap on a round trip.
            return AgentBreakpointInstrumentationCall(
                targetClassInternalName = values[0],
                targetMethodName = values[1],
                targetLine = targetLine,
                fragmentClassName = values[3],
                fragmentEntryMethodName = values[4],
                fragmentMethodDescriptor = values[5],
                parameterNames = values.drop(FIXED_FIELD_COUNT)
            )
        }
    }
}

/**
 * Convert to serializable format for communication with agent.
 */
fun BreakpointInstrumentationParameters.asAgentBreakpointInstrumentationCall(): AgentBreakpointInstrumentationCall =
    AgentBreakpointInstrumentationCall(
        targetClassInternalName = this.classFqn.replace('.', '/'),
        targetMethodName = this.methodName,
        targetLine = this.line,
        fragmentClassName = this.info.fragmentClassName,
        fragmentEntryMethodName = this.info.fragmentEntryMethodName,
        fragmentMethodDescriptor = this.info.fragmentEntryMethodDescriptor,
        parameterNames = this.info.fragmentEntryArgumentNames
    )

/**
 * Convert list of results to serializable format.
 */
fun List<PrepareInstrumentationResult>.asAgentBreakpointInstrumentationCalls(): List<AgentBreakpointInstrumentationCall> =
    this.map { it.instrumentationParameters.asAgentBreakpointInstrumentationCall() }

/**
 * Convenience: produce a list of list<string> representation.
 */
fun List<AgentBreakpointInstrumentationCall>.asStringTable(): List<List<String>> =
    this.map { it.asStringList() }
