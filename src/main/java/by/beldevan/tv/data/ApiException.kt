package by.beldevan.tv.data

/** A non-2xx reply: the HTTP status and the server's message (or "Ошибка <status>"). */
class ApiException(val status: Int, message: String) : Exception(message)
