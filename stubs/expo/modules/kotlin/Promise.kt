// Stand-in for Expo's module runtime (expo-modules-core), which only a React Native host program
// runs: the promise that DeleteFileAsync answers, with the two members it calls.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
