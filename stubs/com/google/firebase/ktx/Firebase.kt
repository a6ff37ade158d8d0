// Stand-in for the Firebase KTX entry object: extensions hang off it, nothing else.
package com.google.firebase.ktx

object Firebase
