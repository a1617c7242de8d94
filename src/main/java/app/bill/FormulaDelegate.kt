/*
 * Wraps a FormBinder so the value under key follows a formula parsed from input. Reads go straight
 * to the delegate. Writes pass only when canSetValue accepts the delegate's current value and the
 * new one, and init registers a judge on key that accepts only changed values. subscribe links
 * each formula variable to a recalculation of key.
 */
package app.bill

import android.util.Log
import android.view.View

class FormulaDelegate<R : Any>(private val input:String, val key: String,
                         private val delegate: FormBinder,private val convert: BillValueLookup,private val default:R):FormBinder() {
    private val cache=FormulaParser<R>(input,convert)
    init {
        // only write when the value actually changes
        regBeforeJudge<Any?>(key) { o, n -> o != n }
    }
    /**
     * Equality and hashCode use only key and input, so delegate, convert and default are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FormulaDelegate<*>
        if (key != other.key) return false
        if (input != other.input) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + input.hashCode()
        return result
    }

    override fun toString(): String {
        return cache.toString()
    }
    override fun <V> readValue(cls: Class<V>, view: View?, name: String): V {
        return delegate.readValue(cls, view, name)
    }
    override fun <V : Any> writeValue(view: View?, name: String, v: V){
        if(canSetValue(name,delegate.readValue(Any::class.java, null, name),v)){
            delegate.writeValue(view,name,v)
        }
    }
    fun getKeyIndex(key: String): Int {
        return cache.variableIndex(key)
    }

    @Suppress("unused")
    fun calculate(): R {
        val result= kotlin.runCatching {
            // A null from initial() falls back to default. An exception is logged under tag
            // formula and also yields default.
            return@runCatching cache.initial()?:default
        }
        result.exceptionOrNull()?.apply {
            Log.e("formula","calculate $input to $key error $message")
        }

        return result.getOrElse{default}
    }
    @Suppress("UNCHECKED_CAST")
    fun subscribe(subscribe:Boolean=true):FormulaDelegate<R>{
        if(subscribe){
            for (variable in cache.getVariables()) {
                // Each hook ignores its arguments and recomputes the whole formula, then writes it
                // through writeValue with no view.
                val after={_:R?, _:R->
                    writeValue(null,key,calculate())
                }
                this.addAfter(variable,after as Function2<Any?, Any?, Unit>)
                delegate.addAfter(variable,after)
            }
        }else{
            // Without subscribing, the hooks already on this binder are copied onto the delegate
            // instead.
            for ((variable, action) in getAfterHooks()) {
                for (it in action) {
                    delegate.addAfter(variable,it)
                }
            }
        }
        return this
    }

    @Suppress("unused")
    fun evaluate(value: R, key: String): R {
        val result= kotlin.runCatching {
            return@runCatching cache.accumulate(value,key)
        }
        return result.getOrElse{default}
    }

}
