[playlist]
NumberOfEntries=1
File1=http://localhost:8765/live
Title1=Station Live
Length1=-1
Version=2
