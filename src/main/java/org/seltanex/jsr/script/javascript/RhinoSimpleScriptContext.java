package org.seltanex.jsr.script.javascript;

import javax.script.SimpleScriptContext;

/**
 * Rhino用スクリプトコンテキスト.
 * 
 * ENGINE_SCOPEのバインディングに、スクリプトのトップレベル定義が格納されます.
 */
public class RhinoSimpleScriptContext extends SimpleScriptContext {
}
