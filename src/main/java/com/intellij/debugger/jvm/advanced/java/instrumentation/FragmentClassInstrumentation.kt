package com.intellij.debugger.jvm.advanced.java.instrumentation

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Adds the static entry method to a fragment class whose call is `new Fragment(ctorArgs).invoke(args)`: it takes
 * the constructor's parameters, then the invoked method's. Returns the new class bytes and the entry descriptor.
 */
internal fun adjustClassForInstrumentationConstructorAndCall(
  instrumentationId: Int, classBytes: ByteArray, methodName: String, instrumentationKind: BreakpointInstrumentationKind,
  resultGetter: String?,
): Pair<ByteArray, String> = addFragmentEntryMethod(instrumentationId, classBytes, methodName, instrumentationKind, resultGetter, true)

/** As [adjustClassForInstrumentationConstructorAndCall], for a fragment whose call is a static `Fragment.invoke(args)`. */
internal fun adjustClassForInstrumentation(
  instrumentationId: Int, classBytes: ByteArray, methodName: String, instrumentationKind: BreakpointInstrumentationKind,
  resultGetter: String?,
): Pair<ByteArray, String> = addFragmentEntryMethod(instrumentationId, classBytes, methodName, instrumentationKind, resultGetter, false)

/**
 * The entry builds the fragment object (when [construct]), calls [methodName], then [resultGetter] on its value when
 * one is named, and returns the value as the agent expects it: `Z` for a condition, `String.valueOf` of it for a log,
 * and the block's own String (null when the condition is false) for a conditional log.
 */
private fun addFragmentEntryMethod(
  instrumentationId: Int, classBytes: ByteArray, methodName: String, kind: BreakpointInstrumentationKind, resultGetter: String?,
  construct: Boolean,
): Pair<ByteArray, String> {
  val reader = ClassReader(classBytes)
  // COMPUTE_MAXS lets the entry pass visitMaxs(0, 0). No frames are computed, which holds only
  // while the entry has no branches. Passing the reader lets unchanged methods be copied.
  val writer = ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
  var entryDescriptor = ""
  reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
    private var constructorDescriptor: String? = null
    private var methodDescriptor: String? = null

    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
      // With several constructors or overloads of methodName, the last one visited is the one
      // used.
      if (name == "<init>") constructorDescriptor = descriptor
      if (name == methodName) methodDescriptor = descriptor
      return super.visitMethod(access, name, descriptor, signature, exceptions)
    }

    // visitEnd runs after every method has been visited, so both descriptors are known here.
    override fun visitEnd() {
      val method = Type.getMethodType(methodDescriptor ?: error("Fragment class of instrumentation $instrumentationId has no $methodName"))
      val constructorParameters =
        if (construct) Type.getArgumentTypes(constructorDescriptor ?: error("Fragment class of instrumentation $instrumentationId has no constructor"))
        else emptyArray()
      val returnType = if (kind == BreakpointInstrumentationKind.CONDITIONAL) Type.BOOLEAN_TYPE else Type.getType(String::class.java)
      // E.g. a constructor (I) and a method (Ljava/lang/String;)Ljava/lang/Object; for LOGGING
      // give (ILjava/lang/String;)Ljava/lang/String;.
      entryDescriptor = Type.getMethodDescriptor(returnType, *constructorParameters, *method.argumentTypes)
      val entry = cv.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, getFragmentEntryMethodName(), entryDescriptor, null, null)
      entry.visitCode()
      // The entry is static, so its first argument is in slot 0. A long or double takes two slots.
      var slot = 0
      fun loadArguments(types: Array<Type>) = types.forEach {
        entry.visitVarInsn(it.getOpcode(Opcodes.ILOAD), slot)
        slot += it.size
      }
      val owner = reader.className
      if (construct) {
        // NEW, DUP, the arguments, then <init>: the DUP copy is consumed by <init>, and the new
        // object is left on the stack as the receiver of methodName.
        entry.visitTypeInsn(Opcodes.NEW, owner)
        entry.visitInsn(Opcodes.DUP)
        loadArguments(constructorParameters)
        entry.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", constructorDescriptor, false)
      }
      loadArguments(method.argumentTypes)
      entry.visitMethodInsn(if (construct) Opcodes.INVOKEVIRTUAL else Opcodes.INVOKESTATIC, owner, methodName, methodDescriptor, false)
      if (resultGetter != null) {
        // The getter is looked up on the declared return type of methodName and must be declared
        // ()Ljava/lang/Object;.
        entry.visitMethodInsn(Opcodes.INVOKEVIRTUAL, method.returnType.internalName, resultGetter, "()Ljava/lang/Object;", false)
      }
      when (kind) {
        BreakpointInstrumentationKind.CONDITIONAL -> {
          // A value that is null or not a Boolean fails when the entry runs.
          entry.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Boolean")
          entry.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false)
          entry.visitInsn(Opcodes.IRETURN)
        }
        BreakpointInstrumentationKind.LOGGING -> {
          // String.valueOf gives "null" for a null value.
          entry.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", false)
          entry.visitInsn(Opcodes.ARETURN)
        }
        BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> {
          entry.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/String")
          entry.visitInsn(Opcodes.ARETURN)
        }
      }
      entry.visitMaxs(0, 0)
      entry.visitEnd()
      // The entry is added before the class is ended in the writer.
      super.visitEnd()
    }
  }, 0)
  return writer.toByteArray() to entryDescriptor
}
