// Stand-in for Expo's module runtime (expo-modules-core), which only a React Native host program
// runs: the type that DeleteFileAsync names. Nothing in this project calls a member of it.
package expo.modules.kotlin

interface Promise
