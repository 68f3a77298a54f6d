package io.github.quatetix.calendar
