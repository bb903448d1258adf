// Stand-in for the IDE's debugger event requestor.
package com.intellij.debugger.requests

interface Requestor
