package com.galvirex.wodconnect
