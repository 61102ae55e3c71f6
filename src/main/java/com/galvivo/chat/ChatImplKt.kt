package com.galvivo.chat
