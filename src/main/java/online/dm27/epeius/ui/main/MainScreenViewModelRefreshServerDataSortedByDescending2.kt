package online.dm27.epeius.ui.main
